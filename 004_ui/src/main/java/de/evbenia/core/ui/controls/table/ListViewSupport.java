package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.INewLineList;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;

/**
 * Utilities to be used with regular {@link ListView}.<br>
 * <br>
 * These functions cover the following topics:<br>
 * 1.) Set-up of cell factories<br>
 * 2.) Selective updates of cell content<br>
 * 3.) Fitting the preferred size to the content<br>
 * 
 *
 */
public class ListViewSupport {

	/**
	 * Provides support for a non-specific {@link ListView}.<br>
	 * 
	 * @param table              the list view in question
	 * @param formatter          optional function fixing the text value to be
	 *                           displayed (assuming a
	 *                           {@code !=null} return)
	 */
	public static <R> void prepareCellFactory(ListView<R> table, Function<R, Object> formatter) {
		prepareCellFactory(table, formatter, null, null);
	}

	/**
	 * Provides support for a non-specific {@link ListView}.<br>
	 * 
	 * @param table         the list view in question
	 * @param formatter     optional function fixing the text value to be displayed
	 *                      (assuming a {@code !=null} return)
	 * @param otherSettings a functional to apply additional settings on list cells
	 */
	public static <R> void prepareCellFactory(ListView<R> table, Function<R, Object> formatter,
			Consumer<ListCell<R>> otherSettings) {
		prepareCellFactory(table, formatter, null, otherSettings);
	}

	/**
	 * Provides support for a non-specific {@link ListView}.<br>
	 * 
	 * @param table         the list view in question
	 * @param formatter     optional function fixing the text value to be displayed
	 *                      (assuming a {@code !=null} return)
	 * @param updater       optional functional in order to prevent an automated
	 *                      display of the cell value<br>
	 *                      (should return {@code true} if operation complete)
	 * @param otherSettings additional configuration of cell
	 */
	public static <R> void prepareCellFactory(ListView<R> table, Function<R, Object> formatter,
			Function<ListCell<R>, Boolean> updater, Consumer<ListCell<R>> otherSettings) {

		EntryContribution contrib = ContributionManager.getDefault().newLines.get(table.getId());
		// New-line support needs both a contribution for this list's id and an INewLineList as
		// items.
		NewLineSupport<R> nl = contrib != null && table.getItems() instanceof INewLineList
				? new NewLineSupport<>(new I18NContributedKey(contrib.key),
						((INewLineList) table.getItems()).newElementProperty())
				: null;

		String placeholderKey = ContributionManager.getDefault().placeholderKeys.get(table.getId());
		if (placeholderKey != null) {
			Label placeholder = new Label();
			placeholder.getStyleClass().add("table-placeholder-label");
			placeholder.textProperty().bind(new FxWrapper(new I18NContributedKey(placeholderKey).text()));

			FXRunner.runLater(() -> table.setPlaceholder(placeholder));
		}

		table.setCellFactory(tv -> {

			ListCell<R> cell = new ListCell<R>() {

				@Override
				protected void updateItem(R item, boolean empty) {
					// Read before super.updateItem changes it. Text is reset only when a cell
					// turns empty, not when it stays empty.
					boolean wasEmpty = isEmpty();

					super.updateItem(item, empty);

					// An updater returning true skips all default text handling. New-line styling
					// below still applies.
					if (updater == null || !updater.apply(this)) {

						if (empty && !wasEmpty) {
							// A bound text property cannot be set, so the binding must go before
							// setText.
							textProperty().unbind();
							setText("");
						} else {
							if (item != null && !empty) {
								Object text = formatter != null ? formatter.apply(item) : null;

								if (text instanceof StringExpression) {
									textProperty().bind(new FxWrapper((StringExpression) text));
								} else if (text instanceof II18nMsg) {
									textProperty().bind(((II18nMsg) text).text());
								} else {
									// Without a formatter the item's toString is shown. A
									// formatter returning null shows an empty text.
									textProperty().unbind();
									setText(text != null ? text.toString()
											: formatter == null ? item.toString() : "");
								}
							}
						}
					}

					if (nl != null) {
						nl.adaptNewLine(this);
					}
				}

				public void startEdit() {
					// ignore edit requests while already editing
					if (!isEditing()) {
						super.startEdit();
					}
				}
			};

			EntryContribution clickContrib = CommandManager.getDefault().clicks.get(tv.getId());
			if (clickContrib != null) {
				cell.setOnMouseReleased(e -> {
					// isStillSincePress skips releases that end a drag, and empty cells never
					// trigger the command.
					if (!cell.isEmpty() && e.isStillSincePress()) {
						if (e.getButton() == MouseButton.PRIMARY) {
							CommandWithParams cmd = clickContrib.getCommand();
							if (cmd != null) {
								JobContext ctx = JobContextProvider.getContext(tv);
								ctx.anchor = cell;
								cmd.execute(ctx);
							}
							e.consume();
						}
					}
				});
			}

			EntryContribution dblClickContrib = CommandManager.getDefault().dblClicks.get(tv.getId());
			if (dblClickContrib != null) {
				// Fires only on a primary-button multi-click that was not a drag.
				cell.setOnMouseReleased(e -> {
					if (e.getClickCount() > 1 && !cell.isEmpty() && e.isStillSincePress()) {
						if (e.getButton() == MouseButton.PRIMARY) {
							CommandWithParams cmd = dblClickContrib.getCommand();
							if (cmd != null) {
								JobContext ctx = JobContextProvider.getContext(tv);
								ctx.anchor = cell;
								cmd.execute(ctx);
							}
							e.consume();
						}
					}
				});
			}

			DndContribution dndContrib = ContributionManager.getDefault().dnds.get(tv.getId());
			if (dndContrib != null) {

				String[] types = dndContrib.getTypes();

				// Drag and drop on a cell are allowed only if ReorderJob's command is enabled for
				// that cell's item. onDrag is passed as the text "true" or "false".
				DropContext.AllowedPredicate<Object> allowed = (t, onDrag) -> {
					JobContext ctx = new JobContext(cell.getItem());
					ctx.anchor = table;
					ctx.params = onDrag + "";

					ReorderJob.COMMAND.initializeContext(ctx);

					return ctx.isEnabled();
				};

				// getTypes must return at least two entries: index 0 is the drag type, index 1 the
				// drop type.
				DNDSupport.addDragSupport(cell, types[0], (c, call) -> new DropContext(tv), tv, allowed);

				DNDSupport.addDropSupport(cell, tv, types[1], getDropConsumer(tv, cell, dndContrib.getCommand()), allowed);
			}

			ContextIconMenuSupport.addContextMenuHandler(cell, tv.getId());

			if (otherSettings != null) {
				otherSettings.accept(cell);
			}

			return cell;
		});

		DndContribution dndContrib = ContributionManager.getDefault().dnds.get(table.getId());
		if (dndContrib != null) {

			String[] types = dndContrib.getTypes();

			// The list itself accepts a drop only when onDrag is false and it has no items, so
			// there is no cell to target.
			DropContext.AllowedPredicate<Object> allowed = (t, onDrag) -> !onDrag && table.getItems().isEmpty();

			DNDSupport.addDropSupport(table, table, types[1], getDropConsumer(table, null, dndContrib.getCommand()),
					allowed);
		}
	}

	// creates the drop consumer for the list, targeting the given cell if any
	private static <R> DNDSupport.DropConsumer getDropConsumer(ListView<R> table, ListCell<R> cell,
			CommandWithParams cmd) {
		return (c, ctx) -> {
			List<Object> sourceCells = ctx.getSourceElements();
			if (sourceCells.isEmpty()) {
				return;
			}

			// A null item means the drop targets the list itself rather than a cell.
			R item = cell != null ? cell.getItem() : null;
			ctx.setTargetNode(table, item);
			ctx.sameTable = c == table;

			// Without a contributed command the drop falls back to a plain reorder.
			if (cmd != null) {
				cmd.execute(ctx);
			} else {
				ctx.reorder();
			}
		};
	}

	/**
	 * Used to apply a {@link ICellTemplate} to the specified list-view. Templates
	 * released by cells becoming empty are kept in a pool and reused before new
	 * ones are created.
	 * 
	 * @param table         the table to be configured
	 * @param creator       the creator function to be used in order to delivery a
	 *                      new template (called only if none available from pool)
	 * @param otherSettings an additional block in order to apply cell specific
	 *                      settings (applied on every cell update)
	 */
	public static <R> void prepareCellFactoryWithTemplate(ListView<R> table, Function<R, ICellTemplate<R>> creator,
			Consumer<ListCell<R>> otherSettings) {

		// The pool is shared by all cells of this list. Templates released by emptied cells go
		// here.
		Set<ICellTemplate<?>> cache = new HashSet<>();

		prepareCellFactory(table, null, cell -> {

			R item = cell.getItem();
			boolean empty = cell.isEmpty();

			if (item != null && !empty) {
				Node node = cell.getGraphic();
				if (node == null) {
					try {
						ICellTemplate<R> tmpl;
						if (!cache.isEmpty()) {
							Iterator<ICellTemplate<?>> it = cache.iterator();
							tmpl = (ICellTemplate<R>) it.next();
							it.remove();
						} else {
							tmpl = creator.apply(item);
							// Contributions are adapted only on newly created templates. Pooled
							// ones already had this done.
							new ContributionAdapter(tmpl.getNode()).adaptContributions();
						}

						tmpl.setItem(item);
						node = tmpl.getNode();
						// The template is kept on its node so that later updates and emptying can
						// find it again.
						node.getProperties().put(ICellTemplate.class, tmpl);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					((ICellTemplate<R>) node.getProperties().get(ICellTemplate.class)).setItem(cell.getItem());
				}

				cell.setGraphic(node);

			} else {
				Node node = cell.getGraphic();
				if (node != null) {
					@SuppressWarnings("unchecked")
					ICellTemplate<R> t = (ICellTemplate<R>) node.getProperties().get(ICellTemplate.class);
					cache.add(t);
				}
				cell.setGraphic(null);
			}

			// otherSettings is called on every update without a null check, so it must not be null
			// here.
			otherSettings.accept(cell);

			// Returning true keeps prepareCellFactory from setting any text.
			return true;
		}, null);
	}

	/**
	 * Adds a listener on the given list, resizing the {@code pref} properties of
	 * the view according to its content.
	 * 
	 * @param list        the list in question
	 * @param doWidth     set preferred width accordingly
	 * @param doHeight    set preferred height accordingly
	 * @param sizeToScene {@code true} to have stage fit after resize
	 */
	public static <R> void addSizeFitter(ListView<R> list, boolean doWidth, boolean doHeight, boolean sizeToScene) {

		ChangeListener<ObservableList<R>> listener = (ChangeListener<ObservableList<R>>) list.getProperties()
				.get("ITEMSLIST_LISTENER");

		// The listener is stored under a fixed key, so repeated calls add nothing. The flags of
		// the first call stay in effect.
		if (listener == null) {

			list.getProperties().put("ITEMSLIST_LISTENER", listener = (o, oldItems, itemsList) -> {

				ListChangeListener<R> listener2 = (ListChangeListener<R>) list.getProperties()
						.get("OPTIMAL_SIZE_LISTENER");

				// When the items list is replaced, the size listener moves from the old list to
				// the new one.
				if (oldItems != null && listener2 != null) {
					oldItems.removeListener(listener2);
				}

				if (itemsList != null) {
					if (listener2 == null) {
						list.getProperties().put("OPTIMAL_SIZE_LISTENER",
								listener2 = c -> setOptimalSize(list, doWidth, doHeight, sizeToScene, 1));
					}

					BindUtils.addAndRunListener(itemsList, listener2);
				}
			});
			BindUtils.addAndRunListener(list.itemsProperty(), listener);
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private static <R> void setOptimalSize(ListView<R> list, boolean doWidth, boolean doHeight, boolean sizeToScene,
			int counter) {

		FXRunner.runLater(() -> {
			int lCount = list.getItems().size();
			ListViewSkin<R> skin = (ListViewSkin<R>) list.getSkin();
			VirtualFlow flow = skin != null ? (VirtualFlow) skin.getNode().lookup("#virtual-flow") : null;
			IndexedCell<R> tmpl = flow != null ? flow.getFirstVisibleCell() : null;

			// the skin may not have created its cells yet, so retry a few times
			if (tmpl == null && (counter < 5 || (lCount > 0 && counter < 10))) {
				setOptimalSize(list, doWidth, doHeight, sizeToScene, counter + 1);
				return;
			}

			double height = 0;
			double width = 0;

			if (tmpl != null) {
				// The first visible cell is reused as a measuring cell for every index. Width is
				// the widest item, and height is the sum of item heights.
				int index = tmpl.getIndex();
				for (int i = 0; i < lCount; i++) {
					IndexedCell cell = tmpl;
					cell.updateIndex(i);

					width = Math.max(width, cell.prefWidth(-1));

					if (doHeight) {
						height += cell.prefHeight(doWidth ? width : list.getWidth());
					}
				}
				tmpl.updateIndex(index);
			}

			if (doWidth) {
				width += list.getInsets().getLeft() + list.getInsets().getRight() + 7.0;
				list.setPrefWidth(width);
			} else {
				// Content wider than the flow brings a horizontal scroll bar, whose height is
				// added to the list height.
				if (flow != null && width > flow.getWidth()) {
					for (Node node : flow.lookupAll(".scroll-bar")) {
						if (((ScrollBar) node).getOrientation() == Orientation.HORIZONTAL) {
							height += node.prefHeight(-1);
							break;
						}
					}
				}
			}

			if (doHeight) {
				height += list.getInsets().getTop() + list.getInsets().getBottom() + 7.0;
				list.setPrefHeight(height);
			}

			// This requires a scene whose root stores a WorkbenchWindow under its class key.
			if (sizeToScene) {
				((WorkbenchWindow) list.getScene().getRoot().getProperties().get(WorkbenchWindow.class))
						.fitOptimalSize();
			}
		});
	}
}
