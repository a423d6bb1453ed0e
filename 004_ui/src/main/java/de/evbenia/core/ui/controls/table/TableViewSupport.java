package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.INewLineList;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.RelateElementJob;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.ICellEditor;
import de.evbenia.core.ui.controls.ProposingEditor;
import de.evbenia.core.ui.jobsupport.ButtonSupport;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Callback;

/** Supports {@link TableView} models.
 */
public class TableViewSupport {
	
	/** Constant for listener set on {@link TableView} items. */
	public static final String OPTIMAL_SIZE_LISTENER = "OPTIMAL_SIZE_LISTENER";
	
	/** Cached converters for table cells with fix value editing. Maps a row element and its column to a converter. */
	public static Map<ConverterKey<?>, FixValueConverter<?>> converters = new HashMap<>();
	
	/** Cached converters for table cells with proposal editing. Maps a row element and its column to a converter. */
	public static Map<ConverterKey<?>, ProposalConverter<?>> proposalConverters = new HashMap<>();
	
	/** Prepares a row factory for new elements and custom behavior.
	 * @param table the table to prepare for new elements
	 * @param <R> the element type
	 */
	public static <R> void prepareRowFactory(TableView<R> table) {
		prepareRowFactory(table, null);
	}
	
	/** Prepares a row factory for new elements and custom behavior.
	 * @param table the table to prepare for new elements
	 * @param otherSettings other settings from using class
	 * @param <R> the element type
	 */
	public static <R> void prepareRowFactory(TableView<R> table, Consumer<TableRow<R>> otherSettings) {
		EntryContribution contrib = ContributionManager.getDefault().newLines.get(table.getId());
		// New-line support is set up only when a contribution exists for the table id and the
		// items list implements INewLineList.
		NewLineSupport<R> nl = contrib != null && table.getItems() instanceof INewLineList
				? new NewLineSupport<>(new I18NContributedKey(contrib.key), ((INewLineList) table.getItems()).newElementProperty())
						: null;
				String key = ContributionManager.getDefault().placeholderKeys.get(table.getId());
				if(key != null) {
					Label placeholder = new Label();
					placeholder.getStyleClass().add("table-placeholder-label");
					placeholder.textProperty().bind(new FxWrapper(new I18NContributedKey(key).text()));
					// The label binding is made at once, but the placeholder is handed to the
					// table via FXRunner.runLater.
					FXRunner.runLater(() -> table.setPlaceholder(placeholder));
				}
				table.setRowFactory(rowTable-> {
					TableRow<R> row = new TableRow<R>() {
						@Override
						protected void updateItem(R item, boolean empty) {
							super.updateItem(item, empty);
							// Runs after super.updateItem so the row already holds its current
							// item.
							if(nl != null) nl.adaptNewLine(this);
						}
					};
					EntryContribution click = CommandManager.getDefault().clicks.get(rowTable.getId());
					if(click != null) {
						row.setOnMouseReleased(e -> {
							// isStillSincePress keeps a drag from counting as a click. Empty rows
							// and other buttons are ignored and the event is left unconsumed.
							if(!row.isEmpty() && e.isStillSincePress() && e.getButton() == MouseButton.PRIMARY) {
								CommandWithParams cmd = click.getCommand();
								if(cmd != null) {
									JobContext ctx = JobContextProvider.getContext(table);
									ctx.anchor = row;
									cmd.execute(ctx);
								}
								// Consumed even when the contribution yields no command, so the
								// click does not reach other handlers.
								e.consume();
							}
						});
					}
					EntryContribution dblClick = CommandManager.getDefault().dblClicks.get(rowTable.getId());
					if(dblClick != null) {
						// setOnMouseReleased holds one handler, so when a double-click
						// contribution exists it takes the place of the single-click handler set
						// above.
						row.setOnMouseReleased(e -> {
							if(e.getClickCount() > 1) {
								if(!row.isEmpty() && e.isStillSincePress() && e.getButton() == MouseButton.PRIMARY) {
									CommandWithParams cmd = dblClick.getCommand();
									if(cmd != null) {
										JobContext ctx = JobContextProvider.getContext(table);
										ctx.anchor = row;
										cmd.execute(ctx);
									}
									e.consume();
								}
							}
						});
					}
					DndContribution rowDndContrib = ContributionManager.getDefault().dnds.get(rowTable.getId());
					if(rowDndContrib != null) {
						String[] types = rowDndContrib.getTypes();
						// A fresh context is built per check with the row item and the table as
						// anchor. params is "true" while dragging and "false" on drop, and
						// ReorderJob decides enablement.
						DropContext.AllowedPredicate<Object> allowed = (t, onDrag) -> {
							JobContext ctx = new JobContext(row.getItem());
							ctx.anchor = rowTable;
							ctx.params = Boolean.toString(onDrag);
							ReorderJob.COMMAND.initializeContext(ctx);
							return ctx.isEnabled();
						};
						// getTypes must return at least two entries. Index 0 is the drag type and
						// index 1 is the drop type.
						DNDSupport.addDragSupport(row, types[0], (ref, df) -> {
							return new DropContext(row.getTableView());
						}, rowTable, allowed);
						DNDSupport.addDropSupport(row, rowTable, types[1], getLineDropConsumer(rowTable, row, rowDndContrib.getCommand()), allowed);
					}
					ContextIconMenuSupport.addContextMenuHandler(row, rowTable.getId());
					List<EntryContribution> buttons = CommandManager.getDefault().buttons.get(rowTable.getId());
					if(buttons != null && !buttons.isEmpty()) {
						ButtonSupport.getDefault().addButtonColumn(rowTable, row, buttons);
					}
					if(otherSettings != null) otherSettings.accept(row);
					return row;
				});
				DndContribution dndContrib = ContributionManager.getDefault().dnds.get(table.getId());
				if(dndContrib != null) {
					String[] types = dndContrib.getTypes();
					// The table itself accepts drops only when it is empty, since there is then no
					// row to receive them.
					DropContext.AllowedPredicate<Object> allowed = (t, onDrag) -> {
								return !onDrag && table.getItems().isEmpty();
					};
					DNDSupport.addDropSupport(table, table, types[1], getLineDropConsumer(table, null, dndContrib.getCommand()), allowed);
				}
	}
	
	/**
	 * Builds the drop handler for rows or the table. A null row makes the table itself the target
	 * with no item. A contributed command takes precedence; otherwise a drop from the same table
	 * reorders, and one from elsewhere relates the elements and selects them.
	 */
	private static <R> DNDSupport.DropConsumer getLineDropConsumer(TableView<R> table, TableRow<R> row, CommandWithParams cmd) {
		return (ref, ctx) -> {
			List<Object> sourceCells = ctx.getSourceLineElements();
			// A drop without source line elements does nothing.
			if(sourceCells.isEmpty()) return;
			R item = row != null ? row.getItem() : null;
			ctx.setTargetNode(table, item);
			ctx.sameTable = ref == table;
			if(cmd != null) cmd.execute(ctx);
			else if(ref == table) ctx.reorder();
			else {
				RelateElementJob.COMMAND.execute(ctx);
				Utils.selectElements(table, ctx.getElementsToSelect());
			}
		};
	}
	
	/** Prepares a column for free text editing.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property the property to display and edit
	 * @param <R> the element type
	 */
	public static <R> void prepareColumnForFreeText(TableColumn<R,String> column, Function<R, StringProperty> property, II18nMsg msg) {
		column.setCellValueFactory(
				cellData -> property.apply(cellData.getValue())
				);
		column.setCellFactory(forFreeTextEditor(null, null, msg));
	}
	
	/** Prepares a column for free text editing.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property the property to display and edit
	 * @param <R> the element type
	 */
	public static <R,C> void prepareColumnForFreeTextCellBased(TableColumn<R,C> column, Function<R, ObservableValue<C>> cellElement, Function<C,Property<String>> property, II18nMsg msg) {
		column.setCellValueFactory(
				cellData -> cellElement.apply(cellData.getValue())
				);
		column.setCellFactory(forFreeTextEditor(null, property, msg));
	}
	
	/**
	 * When updater is given, it takes over text rendering entirely. Without property the text is
	 * the item's toString.
	 */
	private static <R,C> Callback<TableColumn<R, C>, TableCell<R, C>> forFreeTextEditor(Consumer<TableCell<R,C>> updater, Function<C,Property<String>> property, II18nMsg msg) {
		return (column) -> getCell(column, () -> new TableCell<R, C>() {
			Point2D lastClick;
			{
				// The last press position places the editor near the click.
				addEventHandler(MouseEvent.MOUSE_PRESSED, e->  lastClick = new Point2D(e.getScreenX(), e.getScreenY()));
			}

			@Override
			protected void updateItem(C item, boolean empty) {
				super.updateItem(item, empty);
				if(updater != null) updater.accept(this);
				else {
					if (item == null || empty) {
						setText(null);
					} else {
						TableRow<R> row = getTableRow();
						R element = row != null ? row.getItem() : null;
						// New managed elements show empty text until they are filled.
						if (element instanceof IManaged && ((IManaged) element).isNew())
							setText("");
						else
							setText(property != null ? property.apply(item).getValue() : item.toString());
					}
				}
			}			

			@SuppressWarnings("unchecked")
			@Override
			public void startEdit() {
				// The SetValueJob enablement is checked before super.startEdit, so a disabled job
				// leaves the cell not editing.
				if(isEditing()) return;
				JobContext ctx = JobContextProvider.getContext(getTableView());
				SetValueJob.COMMAND.initializeContext(ctx);
				if(!ctx.isEnabled()) return;
				super.startEdit();
				FreeTextEditor editor = new FreeTextEditor();
				editor.setOnCommit(text -> {
					// Commits arriving after the edit ended are ignored.
					if(isEditing()) {
						// Without property, the row element is the target and the column's cell
						// value is the property. Otherwise the cell item and its derived property
						// are used.
						Object item = property == null ? getTableRow().getItem() : getItem();
						ObservableValue<?> prop = property == null ? getTableColumn().getCellObservableValue(getIndex()) : property.apply((C) item);
						sendValue(item, prop, text);
						commitEdit(property == null ? (C) prop.getValue() : (C) item);

					}				
				});
				editor.setOnHide((o) -> {
					cancelEdit();						
				});
				editor.show(this, getText(), lastClick);
			}
			
			private void sendValue(Object item, ObservableValue<?> prop, Object txt) {
				// A null text is sent as empty. Non-String values are not sent.
				if(txt == null) txt = "";
				if(txt instanceof String) {
					SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<String>(item);
					ctx.prop = prop;
					ctx.value = (String) txt;
					ctx.msg = new I18NMessage(msg, txt);
					ctx.anchor = this;
					SetValueJob.COMMAND.execute(ctx);
				}
			}

		});
	}
	
	/** Prepares a column for editing a fixed set of values.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property the property to display as fixed value
	 * @param labels the labels assigned to cell text values
	 * @param <R> the element type
	 * @param <C> type of the column
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R,String> column, Function<R,Property<C>> property, II18nMsg[] labels, II18nMsg msg) {
		prepareColumnForFixValues(column, property, null, null, labels, msg);
	}
	
	/** Prepares a column for editing a fixed set of values.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property the property to display as fixed value
	 * @param values list of valid, allowed values
	 * @param labels the labels assigned to cell text values
	 * @param <R> the element type
	 * @param <C> type of the column
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R,String> column, Function<R,Property<C>> property, List<C> values, II18nMsg[] labels, II18nMsg msg) {
		prepareColumnForFixValues(column, property, null, values, labels, msg);
	}
	
	/** Prepares a column for editing a fixed set of values.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property getter for the property to display as fixed value
	 * @param filteredValues function to obtain filtered value list
	 * @param values list of valid, allowed values
	 * @param labels the labels assigned to cell text values
	 * @param <R> the element type
	 * @param <C> type of the column
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R,String> column, Function<R,Property<C>> property, Function<R,List<C>> filteredValues, List<C> values, II18nMsg[] labels, II18nMsg msg) {
		// Each cell refresh returns the cached converter for this element and column, and creates
		// one only on first use.
		column.setCellValueFactory(cellData -> {
			ConverterKey<R> key = getConverterKey(cellData.getValue(), cellData.getTableColumn());
			FixValueConverter<?> converter = converters.get(key);
			if(converter == null) {
				converter = new FixValueConverter<>(property.apply(cellData.getValue()), values, labels);
				converters.put(key, converter);
			}
			return converter;
		});
		column.setCellFactory(forFixValueEditor(property, filteredValues, values, labels, null, msg));
	}
	
	/** Prepares a column for editing a fixed set of values.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property the property to display as fixed value
	 * @param values list of valid, allowed values
	 * @param formatter formats values for display
	 * @param <R> the element type
	 * @param <C> type of the column
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R,String> column, Function<R,Property<C>> property, List<C> values, Function<C, Object> formatter, II18nMsg msg) {
		prepareColumnForFixValues(column, property, null, values, formatter, msg);
	}
	
	/** Prepares a column for editing a fixed set of values.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property getter for the property to display as fixed value
	 * @param filteredValues function to obtain filtered value list
	 * @param values list of valid, allowed values
	 * @param formatter formats values for display
	 * @param <R> the element type
	 * @param <C> type of the column
	 */
	public static <R, C> void prepareColumnForFixValues(TableColumn<R,String> column, Function<R,Property<C>> property, Function<R,List<C>> filteredValues, List<C> values, Function<C, Object> formatter, II18nMsg msg) {
		column.setCellValueFactory(cellData -> {
			ConverterKey<R> key = getConverterKey(cellData.getValue(), cellData.getTableColumn());
			FixValueConverter<?> converter = converters.get(key);
			if(converter == null) {
				converter = new FixValueConverter<>(property.apply(cellData.getValue()), values, formatter);
				converters.put(key, converter);
			}
			return converter;
		});
		column.setCellFactory(forFixValueEditor(property, filteredValues, values, null, formatter, msg));
	}
	
	private static <R> ConverterKey<R> getConverterKey(R element, TableColumn<R,String> column) {
		return new ConverterKey<>(element, column);
	}
	
	private static <R, C> Callback<TableColumn<R, String>, TableCell<R, String>> forFixValueEditor(Function<R,Property<C>> property, Function<R,List<C>> filteredValues, List<C> values,  II18nMsg[] labels, Function<C, Object> formatter, II18nMsg msg) {
		// One editor per column, created on first edit and reused by every cell of that column.
		Map<TableColumn<R, String>, FixValueEditor<R,C>> editors = new HashMap<>();
		return (column) -> getCell(column, () -> new TableCell<R, String>() {
			/** The row element the cell showed last. */
			R shown;

			@Override
			public void updateIndex(int newIndex) {
				try {
					if(shown != null && shown != getTableRow().getItem()) {
						// The row already holds its new item, or null for an index below zero, so
						// the cell is leaving the element it showed. That element's converter is
						// dropped here so the static map does not keep it.
						FixValueConverter<?> converter = converters.remove(getConverterKey(shown, column));
						if(converter != null) System.out.println("converter removed for column: "+column.getText());
					}
					shown = getTableRow().getItem();
				} catch(Exception e) {
					// A NullPointerException is expected when the cell has no row yet, and is
					// ignored. Other failures are printed and never stop the index update below.
					if(!(e instanceof NullPointerException)) e.printStackTrace();
				}
				super.updateIndex(newIndex);
			}

			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				TableRow<R> row = getTableRow();
				R element = row != null ? row.getItem() : null;
				if (element instanceof IManaged && ((IManaged) element).isNew())
					setText("");
				else
					setText(item != null && !empty ? item :"");
			}

			@Override
			public void startEdit() {
				if(isEditing()) return;
				JobContext ctx = JobContextProvider.getContext(getTableView());
				SetValueJob.COMMAND.initializeContext(ctx);
				if(!ctx.isEnabled()) return;
				FixValueEditor<R,C> editor = editors.get(column);
				if(editor == null) {
					if(labels != null) editor = new FixValueEditor<>(filteredValues, values, labels);
					else if(formatter != null) editor = new FixValueEditor<>(filteredValues, values, formatter);
					// Without labels or formatter no editor exists and the edit is not started.
					if(editor == null) return;
					editors.put(column, editor);
				}
				super.startEdit();
				editor.onCommit = o -> sendValue(getTableRow().getItem(), o);
				editor.onHide = (o) -> cancelEdit();
				R value = getTableRow().getItem();
				FixValueConverter<?> converter = (FixValueConverter<?>) column.getCellObservableValue(value);
				// The value factory gives the converter for this element and column, and makes it
				// anew if another cell leaving the element dropped it. A false result from show
				// cancels the edit.
				if(!editor.show(this, value, (C) converter.getElement())) cancelEdit();
			}
			
			private void sendValue(R item, Object value) {
				SetValueJob.SetValueContext<Object> ctx = new SetValueJob.SetValueContext<>(item);
				FixValueConverter<?> converter = (FixValueConverter<?>) column.getCellObservableValue(item);
				ctx.prop = converter;
				ctx.value = value;
				// The message shows the formatted value when a formatter is given, else the raw
				// value.
				ctx.msg = new I18NMessage(msg, formatter != null ? formatter.apply((C) value) : value);
				ctx.anchor = this;
				SetValueJob.COMMAND.execute(ctx);
			}
		});
	}
	
	/** Prepares a column for editing values with a proposal editor.
	 * @param column a {@link TableColumn table column} to prepare
	 * @param property the property to display and edit
	 * @param proposals function to obtain the proposed values
	 * @param creator function to obtain a creator of values from text
	 * @param formatter formats values for display
	 * @param <R> the element type
	 * @param <C> type of the column
	 */
	public static <R, C extends Comparable<? super C>> void prepareColumnForProposalEditor(TableColumn<R,String> column, Function<R,Property<C>> property, Function<R,List<C>> proposals, Function<R,Function<String,C>> creator, Function<C, Object> formatter) {
		column.setCellValueFactory(cellData -> {
			R element = cellData.getValue();
			ConverterKey<R> key = getConverterKey(element, cellData.getTableColumn());
			ProposalConverter<?> converter = proposalConverters.get(key);
			if(converter == null) {
				converter = new ProposalConverter<C>(property.apply(element), (Function<String,C>) creator.apply(element), formatter);
				proposalConverters.put(key, converter);
			}
			return converter;
		});
		column.setCellFactory(forProposalEditor(property, proposals, formatter));
	}
	
	private static <R, C extends Comparable<? super C>> Callback<TableColumn<R, String>, TableCell<R, String>> forProposalEditor(Function<R,Property<C>> property,  Function<R,List<C>> proposals, Function<C,Object> formatter) {
		return (column) -> getCell(column, () -> new TableCell<R, String>() {
			Point2D lastClick;

			{
				addEventHandler(MouseEvent.MOUSE_PRESSED, e->  lastClick = new Point2D(e.getScreenX(), e.getScreenY()));
			}
			/** The row element the cell showed last. */
			R shown;

			@Override
			public void updateIndex(int newIndex) {
				try {
					if(shown != null && shown != getTableRow().getItem()) {
						ProposalConverter<?> converter = proposalConverters.remove(getConverterKey(shown, column));
						if(converter != null) System.out.println("converter removed for column: "+column.getText());
					}
					shown = getTableRow().getItem();
				} catch(Exception e) {
					if(!(e instanceof NullPointerException)) e.printStackTrace();
				}
				super.updateIndex(newIndex);
			}

			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(item != null && !empty ? item : "");
			}

			@Override
			public void startEdit() {
				if(isEditing()) return;
				JobContext ctx = JobContextProvider.getContext(getTableView());
				SetValueJob.COMMAND.initializeContext(ctx);
				if(!ctx.isEnabled()) return;
				super.startEdit();
				ProposingEditor<C> editor = new ProposingEditor<C>(formatter);
				editor.setOnCommit(o -> sendValue(getTableRow().getItem(), o));
				editor.setProposals(proposals.apply(getTableRow().getItem()));
				editor.show(this, getText(), lastClick);
			}
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			private void sendValue(R item, Object value) {
				// The edit ends before the value is sent.
				cancelEdit();
				SetValueJob.SetValueContext<C> ctx = new SetValueJob.SetValueContext<>(item);
				ProposalConverter<C> converter = (ProposalConverter<C>) column.getCellObservableValue(item);
				ctx.prop = converter;
				// The converter resolves the chosen proposal. Its selection, not the raw value, is
				// what gets sent.
				converter.valueSelected((C) value);
				ctx.value = converter.getSelected();
				ctx.anchor = this;
				SetValueJob.COMMAND.execute(ctx);
			}
		});
	}
	
	
	/** Prepares a cell factory for a templated cell.
	 * @param <R> the element type
	 * @param <C> the column type
	 * @param templateFactory produces templates for the cells
	 * @return a {@link Callback} for a suitable {@link TableView table}
	 */
	public static <R, C> Callback<TableColumn<R, C>, TableCell<R, C>> forTemplate(Function<C,ICellTemplate<C>> templateFactory) {
		return forTemplate(templateFactory, null, null);
	}
	
	/** Prepares a cell factory for a templated cell.
	 * @param <R> the element type
	 * @param <C> the column type
	 * @param templateFactory produces templates for the cells
	 * @param property the property to edit
	 * @param msg message pattern
	 * @return a {@link Callback} for a suitable {@link TableView table}
	 */
	public static <R, C> Callback<TableColumn<R, C>, TableCell<R, C>> forTemplate(Function<C,ICellTemplate<C>> templateFactory, Function<C, Property<String>> property, II18nMsg msg) {
		 // Templates released by emptied cells are shared by all cells this factory creates and
		 // are reused before new ones are made.
		 Set<ICellTemplate<C>> cache = new HashSet<>(); 
		return (column) -> getCell(column, () -> new TableCell<R, C>() {
			@Override
			protected void updateItem(C item, boolean empty) {
				super.updateItem(item, empty);
				if(item == null || empty) {
					Node node = getGraphic();
					// The template is found through its node's properties under the
					// ICellTemplate.class key.
					if(node != null) cache.add((ICellTemplate<C>) node.getProperties().get(ICellTemplate.class));
					setGraphic(null);
				} else {
					Node node = getGraphic();
					if(node == null) {
						try {
							ICellTemplate<C> template;
							if(cache != null && !cache.isEmpty()) {
								Iterator<ICellTemplate<C>> it = cache.iterator();
								template = it.next();
								it.remove();
							} else {
							template = templateFactory.apply(item);
							// Contributions are adapted only for newly created templates. Reused
							// ones already carry them.
							new ContributionAdapter(template.getNode()).adaptContributions();
							}
							template.setItem(item);
							node = template.getNode();
							node.getProperties().put(ICellTemplate.class, template);
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						((ICellTemplate<C>) node.getProperties().get(ICellTemplate.class)).setItem(getItem());
					}
					setGraphic(node);
				}
			}
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void startEdit() {
				// Assumes the cell already shows a template graphic.
				ICellTemplate<C> tmpl = (ICellTemplate<C>) getGraphic().getProperties().get(ICellTemplate.class);
				ICellEditor editor = tmpl.getCellEditor();
				if(editor != null && !isEditing()) {
					JobContext ctx = JobContextProvider.getContext(getTableView());
					SetValueJob.COMMAND.initializeContext(ctx);
					if(!ctx.isEnabled()) return;
					super.startEdit();
					editor.setOnCommit(text -> {
						if(isEditing()) {
							Object item = property == null ? getTableRow().getItem() : getItem();
							ObservableValue<?> prop = property == null ? getTableColumn().getCellObservableValue(getIndex()) : property.apply((C) item);
							sendValue(item, prop, text);
							// The value goes through SetValueJob, so editing is cancelled rather
							// than committed.
							cancelEdit();
						}				
					});
					editor.setOnHide((o) -> {
						cancelEdit();						
					});
					editor.show(this, getText(), tmpl.getLastClick());
				}				
			}
			
			private void sendValue(Object item, ObservableValue<?> prop, Object txt) {
				if(txt == null) txt = "";
				if(txt instanceof String) {
					SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<String>(item);
					ctx.prop = prop;
					ctx.value = (String) txt;
					ctx.msg = new I18NMessage(msg, txt);
					ctx.anchor = this;
					SetValueJob.COMMAND.execute(ctx);
				}
			}
		});
	}
	
	/** Prepares a cell factory for a formatter based cell.
	 * @param <R> the element type
	 * @param <C> the column type
	 * @param formatter formats the content as value string
	 * @return a {@link Callback} for a suitable {@link TableView table}
	 */
	public static <R, C> Callback<TableColumn<R, C>, TableCell<R, C>> forFormatter(Function<R,String> formatter) {
		return  (column) -> getCell(column, () -> new TableCell<R, C>() {
			@Override
			protected void updateItem(C item, boolean empty) {
				super.updateItem(item, empty);
				// The item only decides emptiness. The text is formatted from the row element, and
				// is empty while no row element is present.
				if(item == null || empty) setText(null);
				else {
					TableRow<?> row = getTableRow();
					R rowItem = row == null ? null : (R) row.getItem();
					setText(rowItem == null ? "" : formatter.apply(rowItem));
				}
			}
		});
	}
	
	/** Returns the {@link JobContext} based on the selected and focussed
	 * elements of a {@link TableView}. If the focus is set on a cell, it will be
	 * the first element.
	 * @param table the table to analyze
	 * @return a refreshed {@link JobContext}
	 */
	public static JobContext getContext(TableView<?> table) {
		// Collects the values of all selected cells. The focused cell goes first and the rest keep
		// selection order. Example: selected A, B, C with focus on C gives C, A, B.
		List<TablePosition> cells = table.getSelectionModel().getSelectedCells();
		TablePosition<?, ?> focused = table.getFocusModel().getFocusedCell();
		List<Object> elements = new LinkedList<>();
		for(TablePosition<?, ?> pos:cells) {
			// pos.getColumn() indexes the visible leaf columns.
			Object cellValue = table.getVisibleLeafColumn(pos.getColumn()).getCellObservableValue(pos.getRow()).getValue();
			if(pos.equals(focused)) elements.add(0, cellValue);
			else elements.add(cellValue);
		}
		return new JobContext(elements);
	}
	
	/**
	 * Creates the cell and adds drag and drop when a contribution is registered for the column id.
	 */
	private static <R,C> TableCell<R,C> getCell(TableColumn<R,C> column, Supplier<TableCell<R,C>> creator) {
		TableCell<R,C> cell  = creator.get();
		DndContribution dnd = ContributionManager.getDefault().dnds.get(column.getId());
		if(dnd != null) {
			String[] types = dnd.getTypes();
			DNDSupport.addDragSupport(cell, types[0], (id, df) -> {
				return new DropContext(cell.getTableView());
			}, column.getTableView());
			DNDSupport.addDropSupport(cell, column.getTableView(), types[1], getColumnDropConsumer(cell, dnd.getCommand()));
		}
		return cell;
	}
	
	private static <R,C> DNDSupport.DropConsumer getColumnDropConsumer(TableCell<R,C> cell, CommandWithParams cmd) {
		return (ref, ctx) -> {
			List<Object> sourceCells = ctx.getSourceElements();
			if(sourceCells.isEmpty()) return;
			ctx.setTargetNode(cell.getTableView(), cell.getItem());
			TableView<R> table = cell.getTableView();
			// The target cell is selected before the command runs. sameTable is set only when a
			// command is present.
			table.getSelectionModel().clearAndSelect(cell.getTableRow().getIndex(), cell.getTableColumn());
			if(cmd != null) {
			ctx.sameTable = ref == table;
				cmd.execute(ctx);
			}
		};
	}
	
	/** Adds a listener to the table items which fits the table to its optimal size.
	 * @param table table to control
	 * @param columns a list of {@link TableColumn table columns} to control
	 * @param doWidth triggers width computation
	 * @param doHeight triggers height computation
	 */
	public static void addSizeFitter(TableView table, List<TableColumn> columns, boolean doWidth, boolean doHeight) {
		// The items listener is stored in the table properties, so repeated calls add no second
		// listener. The columns and flags from the first call stay in effect.
		ChangeListener<ObservableList> listener = (ChangeListener) table.getProperties().get("ITEMSLIST_LISTENER");
		if(listener == null) {
			table.getProperties().put("ITEMSLIST_LISTENER", listener = (o, oldItems, itemsList) -> {
				ListChangeListener listener2 = (ListChangeListener) table.getProperties().get(OPTIMAL_SIZE_LISTENER);
				// When the items list is replaced, the size listener moves from the old list to
				// the new one.
				if(oldItems != null && listener2 != null) oldItems.removeListener(listener2);
				if(itemsList != null) {
					if(listener2 == null) table.getProperties().put(OPTIMAL_SIZE_LISTENER, listener2 = new ListChangeListener() {
						// One-element array so the listener can update the last item count. -1
						// forces the first computation.
						int[] lastSize = new int[]{-1};
						@Override
						public void onChanged(Change c) {
							// Only the first change block is read. Any change triggers a full
							// recomputation.
							c.next();
							setOptimalSize(table, columns, doWidth, doHeight, lastSize);
						}
					});
					BindUtils.addAndRunListener(itemsList, listener2);
				}
			});
			BindUtils.addAndRunListener(table.itemsProperty(), listener);
		}
	}
	
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setOptimalSize(TableView table, List<TableColumn> columns, boolean doWidth, boolean doHeight, int[] lastSize) {
		// Deferred so measurement sees cells and skins from a completed layout pass.
		FXRunner.runLater(() -> {
			int itemCount = table.getItems().size();
			TableViewSkin skin = (TableViewSkin) table.getSkin();
			VirtualFlow<TableRow> flow = (VirtualFlow<TableRow>) (skin != null ? skin.getNode().lookup("#virtual-flow") : null);
			int size = table.getItems().size();
			// Recomputes only when the item count changed, or when lastSize holds -1 to force a
			// pass. Nothing is measured while the table has no skin yet.
			if(skin != null && (lastSize[0] < 0 || size != lastSize[0])) {
				// Clears an earlier preferred height and lays the scene out again so rows are
				// measured without the previous constraint.
				if(table.getPrefHeight() > 0) {
					table.setPrefHeight(-1);
					table.getScene().getRoot().autosize();
				}
				lastSize[0] = size;
				List<TableColumn> allColumns = table.getVisibleLeafColumns();
				double[] widths = new double[allColumns.size()];
				double height = 0;
				// Rows without a visible cell keep the last measured row height. If no row has
				// been measured yet they count as 25. Example: 10 items, rows 0 to 3 visible at 30
				// px each gives 10 * 30 = 300.
				double rowHeight = 25;
				for(int i=0; i < itemCount; i++) {
					TableRow row = flow != null ? flow.getVisibleCell(i) : null;
					SkinBase rowSkin = row != null ? (SkinBase) row.getSkin() : null;
					if(rowSkin != null) {
						// j counts only TableCell children, so widths[j] lines up with the visible
						// leaf columns in row order.
						int j=0;
						rowHeight = 0;
						for(Object child:rowSkin.getChildren()) {
							if(child instanceof TableCell) {
								TableCell cell = (TableCell) child;
								TableColumn tableColumn = cell.getTableColumn();
								boolean isConstrained = columns.contains(tableColumn);
								if(isConstrained || doWidth) {
									double w = computePrefWidth(cell, cell.snappedRightInset() + cell.snappedLeftInset());
									widths[j] = Math.max(widths[j], w);
									if(doHeight) {
										double cellHeight =  row.prefHeight(-1);
										rowHeight = Math.max(rowHeight, cellHeight) ;
									}
								} else if(doHeight) {
									double cellHeight =  row.prefHeight(tableColumn.getWidth());
									rowHeight = Math.max(rowHeight, cellHeight) ;
								}
								j++;
							}
						}
					}
					height += rowHeight;
				}
				if(doWidth || !columns.isEmpty()) {
					Map<TableColumnBase, TableColumnHeader> map = new HashMap<>();
					for(Object child:skin.getChildren()) {
						if(child instanceof TableHeaderRow) {
							Set<Node> headers = ((TableHeaderRow) child).lookupAll(".column-header");
							for(Object headerNode:headers) {
								TableColumnHeader header = (TableColumnHeader) headerNode;
								TableColumnBase col = header.getTableColumn();
								if(columns.contains(col)) {
									map.put(col, header);
								}
							}
							break;
						}
					}
					double width = 0.0;
					for(int j=0; j < allColumns.size(); j++) {
						TableColumn column = allColumns.get(j);
						double w = widths[j];
						TableColumnHeader header = map.get(column);
						if(header != null) {
							Label label = (Label) header.lookup("Label");
							double headerTextWidth = computePrefWidth(label, 0);
							Node graphic = label.getGraphic();
							double headerGraphicWidth = graphic == null ? 0 : graphic.prefWidth(-1) + label.getGraphicTextGap();
							// Example: header text 60, no graphic, insets 4 and 4 gives 60 + 0 +
							// 10 + 8 = 78.
							double headerWidth = headerTextWidth + headerGraphicWidth + 10 + header.snappedLeftInset() + header.snappedRightInset();
							w = Math.max(w, headerWidth);
						}
						// A positive width is fixed as minimum and preferred width. Otherwise the
						// column's current width is counted.
						if(w > 0) {
							column.setMinWidth(w);
							column.setPrefWidth(w);
						}
						else width += column.getWidth();
						width += w;
					}
					width += table.getInsets().getLeft() + table.getInsets().getRight();
					table.setPrefWidth(width);
				} else if(table.getWidth() > flow.getWidth()) {
					for(Node node:flow.lookupAll(".scroll-bar")) {
						if(((ScrollBar) node).getOrientation() == Orientation.HORIZONTAL) {
							height += node.prefHeight(-1);
							break;
						}
					}
				}
				if(doHeight) {
					// A zero height resets lastSize to -1, so the next list change measures again
					// even if the count is unchanged.
					if(height == 0) lastSize[0] = -1;
					for(Object child:skin.getChildren()) {
						if(child instanceof TableHeaderRow) {
							height += ((TableHeaderRow) child).getHeight();
						}
					}
					height += table.getInsets().getTop() + table.getInsets().getBottom();
					table.setPrefHeight(height);
				}
				// The scene root must carry its WorkbenchWindow in its properties under
				// WorkbenchWindow.class.
				WorkbenchWindow window = (WorkbenchWindow) table.getScene().getRoot().getProperties().get(WorkbenchWindow.class);
				window.fitOptimalSize();
			}
		});
	}
	
	/** Computes the optimal width for a contained labeled {@link Node}.
	 * @param labeled the labeled node to scale
	 * @param widthPadding initial paddings contributing to final width
	 * @return final width
	 */
	public static double computePrefWidth(Labeled labeled, double widthPadding)
	{
		Font font = labeled.getFont();
		String string = labeled.getText();
		boolean emptyText = string == null || string.isEmpty();
		boolean ignoreText = string == null || string.equals("") || labeled.getContentDisplay() == ContentDisplay.GRAPHIC_ONLY;
		Node graphic = labeled.getGraphic();        
		boolean ignoreGraphic = graphic == null || !graphic.isManaged() || labeled.getContentDisplay() == ContentDisplay.TEXT_ONLY;
		
		// Label padding counts only when text is shown.
		if(!ignoreText) {
			widthPadding += labeled.getLabelPadding().getLeft() + labeled.getLabelPadding().getRight();
		}
		double textWidth = 0;
		if (!emptyText) {  
			// A mnemonic underscore is dropped unless it is the last character. Example: "_Save"
			// is measured as "Save", while "Save_" stays as is.
			if (labeled.isMnemonicParsing() && string.contains("_")) {
				if (string.indexOf("_") != string.length() - 1){
					string = string.replaceFirst("_", "");
				}
			}
			Text text = new Text(string);
			text.setFont(font);
			textWidth = text.prefWidth(-1);
		}

		double min = graphic == null ? 0 : graphic.minWidth(-1);
		// The graphic width is its preferred width clamped between its minimum and maximum width.
		double graphicWidth = graphic == null ? 0 : Math.min(Math.max(graphic.prefWidth(-1), min), Math.max(min, graphic.maxWidth(-1)));
		if(ignoreGraphic) return textWidth + widthPadding;
		if(ignoreText) return graphicWidth + widthPadding;
		// Side-by-side content adds text, gap and graphic. Example: text 50, gap 4, graphic 16 and
		// padding 6 gives 76. Other layouts take the wider of text and graphic.
		if (labeled.getContentDisplay() == ContentDisplay.LEFT || labeled.getContentDisplay() == ContentDisplay.RIGHT) {
			return textWidth + labeled.getGraphicTextGap() + graphicWidth + widthPadding;
		}
		else {
			return Math.max(textWidth, graphicWidth) + widthPadding;
		}
	}
	
	/**
	 * Map key pairing a row element with a column, so each cell value keeps one converter while
	 * cells are recycled.
	 */
	private static class ConverterKey<R> {
		
		private R element;
		private TableColumn<R, String> column;
		
		public ConverterKey(R element, TableColumn<R,String> column) {
			this.element = element;
			this.column = column;
		}
		
		@Override
		public int hashCode() {
			// Must agree with equals: the same element instance and the same column instance
			// always give the same value.
			return element.hashCode() << 32 + column.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof ConverterKey)) return false;
			@SuppressWarnings("unchecked")
			ConverterKey<R> other = (ConverterKey<R>) o;
			// Keys compare by identity. A converter belongs to one element instance in one column,
			// so an equal but distinct element gets its own converter.
			if(element != other.element || column != other.column) return false;
			return true;
		}
	}

}
