/*
 * Configures JavaFX tree tables and their columns from contributions registered under the table's
 * id. The row factory wires click, double-click, button-column, drop and context-menu support onto
 * each row. The column helpers install cell value and cell factories for free text, fixed values,
 * proposals, templates and formatted text. Editing cells first ask SetValueJob's command whether
 * it is enabled for the table's job context, then open an editor popup, and on commit pass the new
 * value to that command with the cell's observable value as its target. Fixed-value and proposal
 * columns cache one converter per row element and column in static maps, which cells prune as they
 * move to other elements, and the size fitter measures laid-out rows and headers whenever the
 * expanded item count changes.
 */
package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.ProposingEditor;
import de.evbenia.core.ui.jobsupport.ButtonSupport;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.TwoParamFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TreeTableRowSkin;
import javafx.scene.control.skin.TreeTableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Helper routines to support the JavaFX <code>TreeTableView</code> public class.
 */
public class TreeTableViewSupport {

	/*
	 * =============== INIT	 
	 */		
	
	public static Map<ConverterKey<?>, FixValueConverter<?>> converters = new HashMap<>();

	/**
	 * Cache of proposal converters per row element and column, kept apart from the fixed-value
	 * cache so each cell value factory looks only at its own kind; static, so it is shared by
	 * every table in the program.
	 */
	private static Map<ConverterKey<?>, ProposalConverter<?>> proposalConverters = new HashMap<>();
	
	// ============ TABLE AND ROW INITIALIZATION ============
	
	/**
	 * Provides static services to {@link TreeTableView} instances. Internally the row factory of the table will be
	 * replaced to generate a custom {@link TreeTableRow}, which translates a psossibly added mouse click or double
	 * click into a {@link CommandWithParams} execution. Additionally, we ensure that the table is ready to receive
	 * drop acions.
	 */
	public static <R> void prepareRowFactory (TreeTableView<R> table) {
		// A null consumer means rows get only the contributed click, double-click and button
		// settings.
		prepareRowFactory (table, null);
	}
	
	/**
	 * Provides static services to {@link TreeTableView} instances. Internally the row factory of the table will
	 * be replaced to generate a custom {@link TreeTableRow}, which translates a possibly added mouse click or double
	 * click into a {@link CommandWithParams} execution. Additionally, we ensure that the table is ready to receive
	 * drop acions. The given {@link Consumer} can be used to add other modifications to the row instantly.
	 * 
	 * @param otherSettings optional consumer applied to every created row.
	 */
	public static <R> void prepareRowFactory (TreeTableView<R> table, Consumer<TreeTableRow<R>> otherSettings) {
		// The placeholder text key is looked up by table id, so a table without an id or without a
		// registered key keeps its default placeholder.
		final String key = ContributionManager.getDefault().placeholderKeys.get (table.getId());
		if (key != null) {
			final Label placeholder = new Label();
			placeholder.getStyleClass().add("table-placeholder-label");
			// Binding the label to the internationalized text lets the placeholder follow later
			// changes of that text instead of freezing the value read now.
			placeholder.textProperty().bind(new FxWrapper<>(new I18NContributedKey (key).text()));
			// Deferred to the FX thread, so the placeholder may appear slightly after this method
			// returns.
			FXRunner.runLater(() -> table.setPlaceholder (placeholder));
		}
		// The factory runs once per row the table creates; contributions are looked up again for
		// every row, so each row reflects the registrations present when it is built.
		table.setRowFactory (view -> {
			final TreeTableRow<R> row = new TreeTableRow<>();
			final EntryContribution clickContrib = CommandManager.getDefault().clicks.get (view.getId());
			if (clickContrib != null) {
				// Release rather than click is handled, and only when the mouse did not move since
				// the press, so drags and drag-and-drop gestures do not trigger the command.
				row.setOnMouseReleased (e -> {
					if (!row.isEmpty() 
							&& e.isStillSincePress() 
							&& e.getButton() == MouseButton.PRIMARY) {
						final CommandWithParams cmd = clickContrib.getCommand();
						if (cmd != null) {
							// The row item becomes the job's element and the row itself the
							// anchor, for instance to position popups the command may show.
							final JobContext ctx = new JobContext (row.getItem());
							ctx.anchor = row;
							cmd.execute (ctx);
						}
						// The event is consumed even when the contribution yields no command, so a
						// qualifying release never reaches handlers further up.
						e.consume();
					}
				});
			}
			final EntryContribution dblClickContrib = CommandManager.getDefault().dblClicks.get (view.getId());
			if (dblClickContrib != null) {
				// A click count above one separates double clicks from single ones; the rest of
				// the check and the job context match the single-click handler.
				row.setOnMouseReleased (e -> {
					if (e.getClickCount() > 1 && !row.isEmpty() && e.isStillSincePress() 
							&& e.getButton() == MouseButton.PRIMARY) {
						final CommandWithParams cmd = dblClickContrib.getCommand();
						if (cmd != null) {
							final JobContext ctx = new JobContext (row.getItem());
							ctx.anchor = row;
							cmd.execute (ctx);
						}
						e.consume();
					}			
				});
			}
			final List<EntryContribution> buttonContribs = CommandManager.getDefault().buttons.get (view.getId());
			if (buttonContribs != null && !buttonContribs.isEmpty()) {
				// Button contributions add a column of buttons through ButtonSupport, driven per
				// row, so each created row gets its own buttons.
				ButtonSupport.getDefault().addButtonColumn (view, row, buttonContribs);
			}
			if (otherSettings != null) {
				// Applied last, so the consumer sees and can override everything set on the row
				// above.
				otherSettings.accept (row);
			}
			return row;
		});
		final DndContribution dndContrib = ContributionManager.getDefault().dnds.get (table.getId());
		if (dndContrib != null) {
			final String types[] = dndContrib.getTypes();
			// The drop target is the whole table, and the second entry of the contributed types
			// array is passed as the accepted drop type.
			DNDSupport.addDropSupport (table, table, types[1], getDropConsumer (table, null, dndContrib.getCommand()));
		}
		ContextIconMenuSupport.addContextMenuHandler (table, table.getId());
	}
	
	/**
	 * Builds the drop callback; the row argument only decides which item becomes the drop target.
	 */
	private static <R> DNDSupport.DropConsumer getDropConsumer (TreeTableView<R> table, TreeTableRow<R> row, CommandWithParams cmd) {
		return (ref, ctx) -> {
			List<Object> sourceCells = ctx.getSourceElements();
			// A drop carrying no source elements is ignored and never reaches the command.
			if (sourceCells.isEmpty()) {
				return;
			}
			// With a null row, as passed from prepareRowFactory, the target item is null, so the
			// drop refers to the table rather than to an element.
			final R item = row != null ? row.getItem() : null;
			ctx.setTargetNode (table, item);
			if (cmd != null) {
				cmd.execute (ctx);
			}
		};
	}


	// ============ FREE TEXT COLUMN INITIALIZATION ============
	
	/**
	 * Initializes a given {@link TreeTableColumn} to support free text editing. 
	 *   
	 * @param column the column to configure.
	 * @param property mapper between the element instance of row and the {@link StringProperty} element that is 
	 * to be changed when the corresponding column cell is edited.
	 */
	public static <R> void prepareColumnForFreeText (TreeTableColumn<R, String> column, Function<R, StringProperty> property) {
		// The cell value is the row element's own string property, so the cell shows its live
		// value and SetValueJob later receives that property as its target.
		column.setCellValueFactory (cellData -> property.apply (cellData.getValue().getValue()));
		// A null updater gives the default rendering of the item's toString or no text.
		column.setCellFactory (TreeTableViewSupport.<R, String>forFreeTextEditor(null));
	}

	/**
	 * Initializes a given {@link TreeTableColumn} to support free text editing. 
	 *   
	 * @param column the column to configure.
	 * @param property mapper between the element instance of row and the {@link StringExpression} element that is 
	 * to be changed when the corresponding column cell is edited.
	 * @param idProvider provides a string for a row element that can be set as id for column cells.
	 */
	public static <R> void prepareColumnForFreeText (TreeTableColumn<R, String> column, Function<R, StringExpression> property, Function<R, String> idProvider) {
		// Here the value is a read-only string expression; edits still go through SetValueJob with
		// this observable as the target.
		column.setCellValueFactory (cellData -> property.apply (cellData.getValue().getValue()));
		// The updater runs after each cell update: it copies the item text and sets the cell id
		// from the row element, so ids follow rows as cells get reused.
		TwoParamFunction<TreeTableCell<R, String>, String, Void> updater = (cell, old) -> {
			final R element = cell.getTreeTableRow().getItem();
			final String item = cell.getItem();
			if (item != null) {
				cell.setText (item);
			} else {
				cell.setText (null);
			}
			// The id provider also runs for empty cells, whose row item may be null, so it must
			// accept null.
			final String id = idProvider.apply (element);
			cell.setId (id);
			return null;
		};
		column.setCellFactory (TreeTableViewSupport.forFreeTextEditor (updater));
	}
	
	/**
	 * Internally supports a {@link FreeTextEditor} tpo edit column entries.
	 *    
	 * @param updater optional instance to format the text.
	 */
	public static <R, C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forFreeTextEditor (TwoParamFunction<TreeTableCell<R, C>,C, Void> updater) {
		// Each call of the returned callback makes one cell; editing opens a FreeTextEditor popup
		// and commits through SetValueJob.
		return column -> {
			final TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {
				
				// Screen position of the last mouse press on this cell, handed to the editor as
				// its placement hint; null until the cell has been pressed.
				Point2D lastClick;
				
				{
					addEventHandler (MouseEvent.MOUSE_PRESSED, e -> {
						// remember last press coordinates to later position the editor
						lastClick = new Point2D (e.getScreenX(), e.getScreenY());
					});
				}
				
				@Override
				protected void updateItem (C item, boolean empty) {
					// The previous item is read before super.updateItem replaces it, so the
					// updater receives the old value while the cell already holds the new one.
					final C oldItem = getItem();
					super.updateItem (item, empty);
					if (updater != null) {
						updater.apply (this, oldItem);
					} else {
						if (item != null && !empty) {
							setText (item.toString());
						} else {
							setText (null);
						}
					}
				}
	
				
				@Override
				public void startEdit() {
					// A second start while editing is ignored so only one editor popup opens per
					// cell.
					if (isEditing()) {
						return;
					}
					final JobContext ctx = JobContextProvider.getContext (this.getTreeTableView());
					// The context is built for the table, and SetValueJob decides from it whether
					// editing is enabled; when not, the cell never enters edit mode.
					SetValueJob.COMMAND.initializeContext (ctx);
					if (!ctx.isEnabled()) {
						return;
					}
					super.startEdit();
					final FreeTextEditor editor = new FreeTextEditor();
					editor.setOnCommit (text -> {
						// The editing check skips commits that arrive after the edit was already
						// cancelled, for example by hiding the popup.
						if (isEditing()) {
							// input control in edit mode
							sendValue (getTreeTableRow().getItem(), text);
							// Edit mode is left by cancelling because the value has already been
							// written through SetValueJob, not through the cell's commit path.
							cancelEdit();
						}
					});
					editor.setOnHide (o -> {
						cancelEdit();
					});
					// The editor starts with the text currently displayed, which an updater may
					// have formatted.
					editor.show (this, getText(), lastClick);
				}
				
				private void sendValue (Object item, Object txt) {
					// A null commit is turned into an empty string, so clearing the editor clears
					// the value; non-string values are dropped silently.
					if (txt == null) {
						txt = "";
					}
					if (txt instanceof String) {
						final SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<> (item);
						// The cast relies on the column's value factory returning a string-typed
						// observable for this index, as both prepareColumnForFreeText variants
						// install.
						ctx.prop = (ObservableValue<String>) (ObservableValue<?>) getTableColumn().getCellObservableValue (getIndex());
						ctx.value = (String) txt;
						ctx.anchor = this;
						SetValueJob.COMMAND.execute (ctx);
					}
				}
			};
			// Every created cell also offers the context menu contributed for the table's id.
			ContextIconMenuSupport.addContextMenuHandler (cell, column.getTreeTableView().getId());
			return cell;
		};
	}
	
	// ============ FREE TEXT COLUMN INITIALIZATION ============

	
	public static <R, C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forFreeTextEditor (TwoParamFunction<TreeTableCell<R, C>,C, Void> updater, TwoParamFunction<C, String, Void> editConsumer) {
		// Variant that, instead of SetValueJob, hands the edited row value and new text to
		// editConsumer; enabling still follows SetValueJob's context.
		return column -> {
			final TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {
				
				// Screen position of the last press, used to place the editor popup.
				Point2D lastClick;
				
				{
					addEventHandler (MouseEvent.MOUSE_PRESSED, e -> {
						// remember last press coordinates to later position the editor
						lastClick = new Point2D (e.getScreenX(), e.getScreenY());
					});
				}
				
				@Override
				protected void updateItem (C item, boolean empty) {
					// Old item captured before the update, so the updater can compare it with the
					// new one.
					final C oldItem = getItem();
					super.updateItem (item, empty);
					if (updater != null) {
						updater.apply (this, oldItem);
					} else {
						if (item != null && !empty) {
							setText (item.toString());
						} else {
							setText (null);
						}
					}
				}
	
				
				@SuppressWarnings("unchecked")
				@Override
				public void startEdit() {
					// Ignores repeated starts so at most one editor popup is open per cell.
					if (isEditing()) {
						return;
					}
					final JobContext ctx = JobContextProvider.getContext (this.getTreeTableView());
					SetValueJob.COMMAND.initializeContext (ctx);
					if (!ctx.isEnabled()) {
						return;
					}
					super.startEdit();
					final FreeTextEditor editor = new FreeTextEditor();
					// The item is captured when editing starts, so the consumer receives the value
					// the edit began with even if the cell is reused meanwhile.
					final C item = getItem();
					editor.setOnCommit (text -> {
						if (isEditing()) {
							// input control in edit mode
							if (item != null && (text instanceof String)) {
								editConsumer.apply (item, (String) text);
								cancelEdit();
							}
						}
					});
					editor.setOnHide (o -> {
						cancelEdit();
					});
					// The popup opens at the last press position with the displayed text as its
					// start value.
					editor.show (this, getText(), lastClick);
				}
			};
			ContextIconMenuSupport.addContextMenuHandler (cell, column.getTreeTableView().getId());
			return cell;
		};
	}
	
	// ============ FIX VALUE COLUMN INITIALIZATION ============
	
	public static <R, C> void prepareColumnForFixValues (TreeTableColumn<R, String> column, Function<R, Property<C>> property, II18nMsg[] labels) {
		// Label-based fixed values with no value list and no per-row filter.
		prepareColumnForFixValues (column, property, null, null, labels);
	}

	public static <R, C> void prepareColumnForFixValues (TreeTableColumn<R, String> column, Function<R, Property<C>> property, List<C> values, II18nMsg[] labels) {
		// Same as above but with an explicit value list and no per-row filter.
		prepareColumnForFixValues (column, property, null, values, labels);
	}
	
	public static <R, C> void prepareColumnForFixValues (TreeTableColumn<R, String> column, 
			Function<R, Property<C>> property, 
			Function<R, List<C>> filteredValues, 
			List<C> values, 
			II18nMsg[] labels) {
		// The cell value is a FixValueConverter bound to the row's property; one converter is
		// cached per row element and column, so repeated calls by the table reuse it instead of
		// building new bindings.
		column.setCellValueFactory (cellData -> {
			final ConverterKey<R> hash = getConverterHash (cellData.getValue().getValue(), cellData.getTreeTableColumn());
			@SuppressWarnings("rawtypes")
			FixValueConverter converter = converters.get (hash);
			if (converter == null) {
				converter = new FixValueConverter<C> (property.apply (cellData.getValue().getValue()), 
						values, 
						labels);
				// Entries stay cached until a cell moving off this row element removes them in
				// updateIndex.
				converters.put (hash, converter);
			}
			return converter;
		});
		// Labels are passed and the formatter is null, so the editor is built from the labels.
		column.setCellFactory (TreeTableViewSupport.forFixValueEditor (property, filteredValues, values, labels, null));
	}

	public static <R, C> void prepareColumnForFixValues (TreeTableColumn<R, String> column, 
			Function<R, Property<C>> property, 
			List<C> values, 
			Function<C, Object> formatter) {
		// Formatter-based fixed values with no per-row filter.
		prepareColumnForFixValues (column, property, null, values, formatter);
	}

	public static <R, C> void prepareColumnForFixValues (TreeTableColumn<R, String> column, 
			Function<R, Property<C>> property, 
			Function<R, List<C>> filteredValues, 
			List<C> values, 
			Function<C, Object> formatter) {		
		// Same caching as the label variant, but the converter renders values through the
		// formatter.
		column.setCellValueFactory (cellData -> {
			final ConverterKey<R> key = getConverterHash (cellData.getValue().getValue(), cellData.getTreeTableColumn());
			@SuppressWarnings("rawtypes")
			FixValueConverter converter = converters.get (key);
			if (converter == null) {
				converter = new FixValueConverter<C> (property.apply (cellData.getValue().getValue()), 
						values, 
						formatter);
				converters.put (key, converter);
			}
			return converter;
		});
		// Labels are null here, so the editor is built from the formatter.
		column.setCellFactory (TreeTableViewSupport.forFixValueEditor (property, filteredValues, values, null, formatter));
	}	
	
	/**
	 * Keys combine the element and the column so the same element gets separate converters in
	 * different columns.
	 */
	private static <R> ConverterKey<R> getConverterHash (R element, TreeTableColumn<R, String> column) {
		return new ConverterKey<> (element, column);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <R, C> Callback<TreeTableColumn<R, String>, TreeTableCell<R, String>> forFixValueEditor (final Function<R, Property<C>> property, 
			final Function<R, List<C>> filteredValues, 
			final List<C> values, 
			final II18nMsg[] labels,
			final Function<C, Object> formatter) {
		// Editors are cached per column in a map owned by this factory, so all cells of a column
		// share one editor popup.
		final Map<TreeTableColumn<R, String>, FixValueEditor<R,C>> editors = new HashMap<>();
		return column -> {
			final TreeTableCell<R, String> cell = new TreeTableCell<R, String>() {
				
				/**
				 * The row element the cell showed last.
				 */
				R shown;
				
				// A row with no item yields null, so a cell that becomes empty also drops the
				// converter of the element it last showed.
				@Override
				public void updateIndex(int newIndex) {
					// The row already holds its new item, or null for a negative index. When that
					// is not the element the cell showed, the cached converter for the shown
					// element and this column is dropped.
					try {
						if (shown != null && shown != getTreeTableRow().getItem()) {
							converters.remove (getConverterHash (shown, column));
						}
						shown = getTreeTableRow().getItem();
					} catch (Exception e) {
						// A null row makes reading its item throw NullPointerException, which is
						// ignored here. Any other exception is printed.
						if (!(e instanceof NullPointerException)) {
							e.printStackTrace();
						}
					}
					super.updateIndex(newIndex);
				}
				
				@Override
				protected void updateItem (String item, boolean empty) {
					super.updateItem (item, empty);
					if (item != null && !empty) {
						setText (item);
					} else {
						// Empty cells show an empty string rather than null text.
						setText ("");
					}
				}

				@Override
				public void startEdit() {
					// Repeated starts are ignored while editing.
					if (isEditing()) {
						return;
					}
					final JobContext ctx = JobContextProvider.getContext (this.getTreeTableView());
					SetValueJob.COMMAND.initializeContext (ctx);
					if (!ctx.isEnabled()) {
						return;
					}
					// The shared editor is created on first edit; labels take precedence over the
					// formatter when both are present.
					FixValueEditor editor = editors.get (column);
					if (editor == null) {
						if (labels != null) {
							editor = new FixValueEditor<R,C> (filteredValues, values, labels);
						} else if (formatter != null) {
							editor = new FixValueEditor<R,C> (filteredValues, values, formatter);
						}
						// With neither labels nor formatter no editor can be made, so the cell
						// never enters edit mode.
						if (editor == null) {
							return;
						}
						editors.put (column, editor);
					}
					super.startEdit(); 
					// Callbacks are reassigned on every edit because the editor is shared by all
					// cells of the column and must report to the cell currently editing.
					editor.onCommit = value1 -> sendValue (getTreeTableRow().getItem(), value1);
					editor.onHide = o1 -> cancelEdit();
					final R value = getTreeTableRow().getItem();
					// The converter comes from the cell value factory, which makes it anew if
					// another cell leaving this row element dropped it.
					final FixValueConverter<C> converter = (FixValueConverter<C>) column.getCellObservableValue (getIndex());
					// The editor gets the row element and the converter's current value; when it
					// reports it could not show, edit mode is left at once.
					if (!editor.show (this, value, converter.getElement())) {
						cancelEdit();
					}
				}
				
				private void sendValue (Object item, Object value) {
					final SetValueJob.SetValueContext ctx = new SetValueJob.SetValueContext (item);
					// The converter is fetched again at commit time, so the value goes to the
					// converter currently cached for this row rather than one from edit start.
					final FixValueConverter<C> converter = (FixValueConverter<C>) column.getCellObservableValue (getIndex());
					ctx.prop = converter;
					ctx.value = value;
					ctx.anchor = this;
					// SetValueJob writes the selected value into the converter, which forwards it
					// to the row element's property.
					SetValueJob.COMMAND.execute (ctx);
				}
			};
			return cell;
		};
	}
	
	// ============ PROPOSING COLUMN INITIALIZATION ============
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <R, C extends Comparable<? super C>> void prepareColumnForProposalEditor (TreeTableColumn<R, String> column, 
			Function<R, Property<C>> property, 
			Function<R, List<C>> proposals, 
			Function<R, Function<String, C>> creator, 
			Function<C, Object> formatter) {
		// Like the fixed-value columns, one ProposalConverter is cached per row element and
		// column, built from the row's property, a per-row creator that turns typed text into a
		// value, and the formatter.
		column.setCellValueFactory (cellData -> {
			final R element = cellData.getValue().getValue();
			final ConverterKey<R> hash = getConverterHash (element, cellData.getTreeTableColumn());
			ProposalConverter<C> converter = (ProposalConverter<C>) proposalConverters.get (hash);
			if (converter == null) {
				converter = new ProposalConverter (property.apply (element), creator.apply (element), formatter);
				proposalConverters.put (hash, converter);
			}
			return converter;
		});
		// The property function is passed through to the cell factory.
		column.setCellFactory (forProposalEditor (property, proposals, formatter));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <R, C extends Comparable<? super C>> Callback<TreeTableColumn<R, String>,TreeTableCell<R, String>> forProposalEditor (final Function<R, Property<C>> property, 
			final Function<R, List<C>> proposals, 
			final Function<C, Object> formatter) {
		// One ProposingEditor per column, shared by all its cells.
		final Map<TreeTableColumn<R, String>, ProposingEditor<C>> editors = new HashMap<> ();	
		return column -> {
			final TreeTableCell<R, String> cell = new TreeTableCell<R, String>() {
				
				// Screen position of the last press, used to place the proposal popup.
				Point2D lastClick;
				
				{
					addEventHandler (MouseEvent.MOUSE_PRESSED, e -> {
						// remember last press coordinates to later position the editor
						lastClick = new Point2D (e.getScreenX(), e.getScreenY());
					});
				}
				
				/**
				 * The row element the cell showed last.
				 */
				R shown;
				
				// Drops the cached proposal converter of the element this cell showed before when
				// the cell now shows another element or none; a null row is ignored.
				@Override
				public void updateIndex(int newIndex) {
					try {
						if (shown != null && shown != getTreeTableRow().getItem()) {
							proposalConverters.remove (getConverterHash (shown, column));
						}
						shown = getTreeTableRow().getItem();
					} catch (Exception e) {
						if (!(e instanceof NullPointerException)) {
							e.printStackTrace();
						}
					}
					super.updateIndex(newIndex);
				}
				
				
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null && !empty) {
						setText (item);
					} else {
						setText ("");
					}
				}

				@Override
				public void startEdit() {
					if (isEditing()) {
						return;
					}
					final JobContext ctx = JobContextProvider.getContext (this.getTreeTableView());
					SetValueJob.COMMAND.initializeContext (ctx);
					if (!ctx.isEnabled()) {
						return;
					}
					super.startEdit();
					ProposingEditor<C> editor = editors.get (column);
					if (editor == null) {
						// The editor is created once per column with the formatter used to render
						// proposals.
						editors.put (column, editor = new ProposingEditor<C> (formatter));
					}
					// The commit callback is replaced on every edit so it targets the cell
					// currently editing.
					editor.setOnCommit (value -> {
						sendValue (getTreeTableRow().getItem(), value);
					});
					
					// Proposals are recomputed from the current row element each time editing
					// starts, so they may differ per row.
					editor.setProposals (proposals.apply (getTreeTableRow().getItem()));
					editor.show (this, getText(), lastClick);
				}
				
				private void sendValue (Object item, Object value) {
					// Edit mode is left before the value is written, so the cell is no longer
					// editing when the job runs.
					cancelEdit();
					final SetValueJob.SetValueContext ctx = new SetValueJob.SetValueContext (item);
					final ProposalConverter<C> converter = (ProposalConverter<C>) column.getCellObservableValue (getIndex());
					ctx.prop = converter;
					// The converter first resolves the selected proposal or typed text, and the
					// resolved value, not the raw input, is what the job writes.
					converter.valueSelected (value);
					ctx.value = converter.getSelected();
					ctx.anchor = this;
					SetValueJob.COMMAND.execute (ctx);
				}	
			};
			return cell;
		};		
	}
	
	// ======= USER DEFINITION OF CELL TEMPLATE ENTRIES ======

	@SuppressWarnings("unchecked")
	public static <R, C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forTemplate (final Function<C, ICellTemplate<C>> creator, final Consumer<ICellTemplate<C>> releaser) {
		// Cells render a node built from a template; the template is kept in the node's properties
		// so later updates and releases can find it again.
		return column -> {
			final TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {
				
				@Override
				protected void updateItem(C item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null && !empty) {
						Node node = getGraphic();
						if (node == null) {
							// The template is created once per cell from the first non-empty item;
							// later items are pushed into the same template through setItem.
							try {
								final ICellTemplate<C> template = creator.apply (item);
								node = template.getNode();
								node.getProperties().put (ICellTemplate.class, template);
							} catch (Exception e) {
								// A failing creator leaves the node null, so the cell shows no
								// graphic and creation is tried again on the next update.
								e.printStackTrace();
							}
						} else {
							((ICellTemplate<C>) node.getProperties().get (ICellTemplate.class)).setItem (getItem());
						}
						setGraphic (node);
					} else {
						final Node node = getGraphic();
						if (node != null) {
							// Leaving a non-empty state hands the template to the releaser and
							// clears the graphic, so the next item builds a fresh template.
							releaser.accept ((ICellTemplate<C>) node.getProperties().get (ICellTemplate.class));
						}
						setGraphic (null);
					}
				}
			};
			return cell;
		};
	}
	
	/**
	 * Constructs a cell factory function that uses provided translations of rows to be shown as tables contents. 
	 * 
	 * @param formatter provides a table specific string representation of row elements
	 * 
	 * @return an instance of a {@link TreeTableCell} that implements the formatting.
	 */
	public static <R, C> Callback<TreeTableColumn<R, C>, TreeTableCell<R, C>> forFormatter (final Function<R, String> formatter) {
		// The text comes from the formatted row element, not from the cell value; the cell value
		// only decides whether text is shown at all.
		return column -> {
			final TreeTableCell<R, C> cell = new TreeTableCell<R, C>() {
				
				@Override
				protected void updateItem (C item, boolean empty) {
					super.updateItem (item, empty);
					if (item != null && !empty) {
						final TreeTableRow<R> row = getTreeTableRow();
						final R rowItem = row != null ? row.getItem() : null;
						// A non-empty cell whose row or row item is not yet available shows an
						// empty string.
						setText (rowItem != null ? formatter.apply (rowItem) : "");
					} else {
						setText (null);
					}
				}
			};
			return cell;
		};
	}
	
	// ============ SIZE ============

	/**
	 * Adapts the preferred size of the table to its content whenever the number of expanded items changes.
	 */
	public static void addSizeFitter (TreeTableView table, List<TreeTableColumn> columns, boolean doWidth, boolean doHeight) {
		// The listener is stored in the table's properties, so calling this again on the same
		// table adds nothing and keeps the arguments of the first call.
		EventHandler listener = (EventHandler<TreeItem.TreeModificationEvent>) table.getProperties().get ("OPTIMAL_SIZE_LISTENER");
		if (listener == null) {
			table.getProperties().put ("OPTIMAL_SIZE_LISTENER", listener = new EventHandler<TreeItem.TreeModificationEvent>() {
				
				// Expanded item count at the last measurement; -1 means nothing has been measured
				// yet.
				int[] lastSize = new int[] {-1};
				
				@Override
				public void handle (TreeItem.TreeModificationEvent e) {
					setOptimalSize (table, columns, doWidth, doHeight, 1, lastSize);
				}
			});
			// The handler sits on the root item, so the root must be set before this call, and
			// later changes anywhere in the tree fire it.
			table.getRoot().addEventHandler (TreeItem.expandedItemCountChangeEvent(), listener);
			// Measures once right away; the null event is unused by the handler.
			listener.handle (null);
		}
	}
		
	@SuppressWarnings("unchecked")
	private static void setOptimalSize (TreeTableView table, List<TreeTableColumn> columns, boolean doWidth, boolean doHeight, int counter, int[] lastSize) {
		// Runs on the FX thread after the current pulse so the skin and rows have a chance to be
		// laid out first.
		FXRunner.runLater(() -> {
			int expandedCount = table.getExpandedItemCount ();
			final TreeTableViewSkin<?> skin = (TreeTableViewSkin<?>) table.getSkin();
			@SuppressWarnings("rawtypes")
			final VirtualFlow<TreeTableRow> flow = (VirtualFlow<TreeTableRow>) (skin != null ? skin.getNode().lookup ("#virtual-flow") : null);
			@SuppressWarnings("rawtypes")
			TreeTableRow row = flow != null ? flow.getFirstVisibleCell() : null;
			// retry a limited number of times until the rows have been laid out
			if (row == null) {
				// Counting starts at 1, so an absent first visible row leads to up to four more
				// deferred attempts, or up to nine when the tree has expanded items; after that
				// measuring goes on without rows.
				if ((counter < 5) || (expandedCount > 0 && counter < 10)) {
					setOptimalSize (table, columns, doWidth, doHeight, counter + 1, lastSize);
					return;
				}
			}
			int size = table.getExpandedItemCount ();
			// Sizes are recalculated only when the expanded item count differs from the last
			// measured one. A value of -1 means nothing has been measured yet. Nothing is
			// measured while the table has no skin yet.
			if (skin != null && (lastSize[0] < 0 || size != lastSize[0])) {
				// A fixed preferred height is reset to computed and the scene root relaid out, so
				// rows are measured without the earlier height constraint.
				if (table.getPrefHeight() > 0) {
					table.setPrefHeight (-1);
					table.getScene().getRoot().autosize();
				}
				lastSize[0] = size;
				final List<TreeTableColumn> allColumns = table.getVisibleLeafColumns ();
				double[] widths = new double[allColumns.size()];
				double height = 0;
				// Rows without a skin count with the last measured row height, or 25 if no row has
				// been measured; for example three expanded items where only two rows of 24 are
				// laid out give 72.
				double rowHeight = 25;
				TreeTableColumn treeColumn = table.getTreeColumn();
				if (treeColumn == null) {
					// Without an explicit tree column, the first visible leaf column carries the
					// tree indentation.
					treeColumn = table.getVisibleLeafColumn (0);
				}
				double indentWidth = -1;
				// Widths are collected per cell position j in the row skin's children, which must
				// line up with the visible leaf columns.
				for (int i=0; i<expandedCount; i++) {
					@SuppressWarnings("rawtypes")
					final TreeTableRow row2 = flow != null ? flow.getVisibleCell (i) : null;
					final SkinBase rowSkin = row2 != null ? (SkinBase) row2.getSkin() : null;
					if (rowSkin != null) {
						int j = 0;
						rowHeight = 0;
						for (Object child : rowSkin.getChildren()) {
							if (child instanceof TreeTableCell) {
								final TreeTableCell cell = (TreeTableCell) child;
								final TreeTableColumn tableColumn = cell.getTableColumn ();
								boolean isConstrained = columns.contains (tableColumn);
								// Columns not listed and not width-fitted contribute only to the
								// row height, measured at their current width.
								if (!isConstrained && !doWidth) {
									if (doHeight) {
										final double cellHeight = row2.prefHeight (tableColumn.getWidth());
										rowHeight = Math.max (rowHeight, cellHeight);
									}
								} else {
									if (tableColumn == treeColumn) {
										// The indentation is computed once, from the first row
										// seen in the tree column: level times the skin's indent
										// plus 20 plus the item graphic, starting from -1. A level
										// of 1 with indent 18 and no graphic gives 37.
										if (indentWidth < 0) {
											final TreeItem treeItem = row2.getTreeItem ();
											int nodeLevel = table.getTreeItemLevel(treeItem);
											if (!table.isShowRoot()) {
												// With the root hidden, top-level items are one
												// level shallower than their tree level.
												nodeLevel --;
											}											
											double indentPerLevel = 10;
											indentPerLevel = ((TreeTableRowSkin<?>) rowSkin).getIndent ();
											indentWidth += nodeLevel * indentPerLevel;
											indentWidth += 20;
											final Node graphic = treeItem != null ? treeItem.getGraphic () : null;
											indentWidth += graphic != null ? graphic.prefWidth (height) : 0;
										}
									}
									// Each cell's preferred width includes its insets and, in the
									// tree column, the indentation; the column keeps the widest
									// value.
									final double w = TableViewSupport.computePrefWidth (cell, cell.snappedRightInset() + cell.snappedLeftInset() + (tableColumn == treeColumn ? indentWidth : 0));
									widths[j] = Math.max (widths[j], w);
									if (doHeight) {
										final double cellHeight = row2.prefHeight (-1);
										rowHeight = Math.max (rowHeight, cellHeight);
									}
									
								}
								j++;
							}
						}
					}
					height += rowHeight;
				}
				if (doWidth || !columns.isEmpty()) {
					final Map<TableColumnBase, TableColumnHeader> map = new HashMap<>();				
					// Only the first header row is searched, and only headers of listed columns
					// are recorded.
					for (Object headerRow : skin.getChildren()) {
						if (headerRow instanceof TableHeaderRow) {
							final Set<Node> headers = ((TableHeaderRow)headerRow).lookupAll(".column-header");
							for (Node headerNode : headers) {
								final TableColumnHeader header = (TableColumnHeader) headerNode;
								final TableColumnBase col = header.getTableColumn ();
								if (columns.contains (col)) {
									map.put (col, header);
								}
							}
							break;
						}
					}
					double width = 0;
					for (int j=0; j<allColumns.size(); j++) {
						TreeTableColumn column = allColumns.get(j);
						double w = widths[j];
						TableColumnHeader header = map.get (column);
						if (header != null) {
							final Label label = (Label) header.lookup ("Label");
							final double headerTextWidth = TableViewSupport.computePrefWidth (label, 0);
							final Node graphic = label.getGraphic ();
							final double headerGraphicWidth = graphic == null ? 0 : graphic.prefWidth (-1) + label.getGraphicTextGap ();
							// The header needs its label text, graphic with gap, a margin of 10
							// and its own insets; a wider header widens the column.
							final double headerWidth = headerTextWidth + headerGraphicWidth + 10 + header.snappedLeftInset() + header.snappedRightInset();
							w = Math.max (w, headerWidth);
						}
						// A positive measured width fixes both the minimum and preferred column
						// width; otherwise the column's current width is counted toward the table
						// width.
						if (w > 0) {
							column.setMinWidth (w);
							column.setPrefWidth (w);
						} else {
							width += column.getWidth ();
						}
						width += w;
					}
					width += table.getInsets().getLeft() + table.getInsets().getRight();
					table.setPrefWidth (width);
				} else if (table.getWidth() > flow.getWidth()) {
					for (Node node : flow.lookupAll (".scroll-bar")) {
						if (((ScrollBar) node).getOrientation() == Orientation.HORIZONTAL) {
							height += node.prefHeight(-1);
							break;
						}
					}					
				}
				if (doHeight) {
					if (height == 0) {
						// A zero height resets the last size, so the next expanded-count event
						// measures again instead of being skipped.
						lastSize[0] = -1;
					}
					for (Object child : skin.getChildren()) {
						if (child instanceof TableHeaderRow) {
							// Header rows add their height on top of the summed row heights.
							height += ((TableHeaderRow)child).getHeight();
						}
					}
					height += table.getInsets().getTop() + table.getInsets().getBottom();
					table.setPrefHeight (height);
				}
				((WorkbenchWindow) table.getScene().getRoot().getProperties().get (WorkbenchWindow.class)).fitOptimalSize();
			}
		});
	}
	
	// ++++++++++++ INTERNAL ++++++++++++

	private static class ConverterKey<R> {

		/**
		 * Compared by identity in equals.
		 */
		private R element;
		private TreeTableColumn<R, String> column;

		public ConverterKey (R element, TreeTableColumn<R, String> column) {
			this.element = element;
			this.column = column;
		}

		@Override
		public int hashCode() {
			// Derived from both fields, so keys that are equal under the identity equals below
			// always hash alike.
			return element.hashCode() << 32 + column.hashCode ();
		}

		@Override
		public boolean equals (Object o) {
			if (!(o instanceof ConverterKey<?>)) {
				return false;
			}
			@SuppressWarnings("unchecked")
			final ConverterKey<R> other = (ConverterKey<R>) o;
			// Identity, not equals, is compared, so two equal but distinct row elements each get
			// their own cached converter.
			if (element != other.element || column != other.column) {
				return false;
			}
			return true;
		}
	}
	
}
