package de.evbenia.tableview.ui.view.view;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.MultilineEditor;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * The cells of a table view: they show the text of their {@link CellElement} with the column's
 * alignment and the colours of cell, line or column, open the column's link on a click and write
 * an edited text into the model.
 */
public class ElementTableViewSupport {

	private final TreeStructure tree;

	public ElementTableViewSupport(TreeStructure tree, FixableTreeTableView<LineElement> table) {
		this.tree = tree;
		ContextIconMenuSupport.addContextMenuHandler(table, "data-table");
	}

	public Callback<TreeTableColumn<LineElement, CellElement>, TreeTableCell<LineElement, CellElement>> getCellFactory() {
		return column -> new ElementCell();
	}

	private class ElementCell extends TreeTableCell<LineElement, CellElement> {

		/** The cell element shown, connected to its column and line while shown. */
		private CellElement shown;
		private final InvalidationListener lineColorListener = o -> updateStyle();
		private Point2D lastClick;

		ElementCell() {
			addEventHandler(MouseEvent.MOUSE_PRESSED, e -> lastClick = new Point2D(e.getScreenX(), e.getScreenY()));
			setOnMouseClicked(e -> {
				CellElement cell = shown;
				if (cell != null && e.getButton() == MouseButton.PRIMARY && !isEditing() && cell.column.hasLinkRule()
						&& cell.line.getData() != null)
					ExecutionEngine.runInNewThread(() -> {
						String cmd = cell.column.getCommand(cell.line.getData());
						if (!cmd.isEmpty())
							cell.column.openLink(cmd);
					});
			});
		}

		@Override
		protected void updateItem(CellElement cell, boolean empty) {
			super.updateItem(cell, empty);
			CellElement now = empty ? null : cell;
			if (now != shown) {
				if (shown != null) {
					shown.disConnected();
					shown.line.removeFacadeListener(lineColorListener);
				}
				shown = now;
				if (shown != null) {
					shown.connected();
					shown.line.addFacadeListener(lineColorListener);
					CellElement created = shown;
					if (!tree.connector.isComputed(created))
						ExecutionEngine.runInNewThread(() -> tree.connector.updateCellContent(created.line, created));
				}
			}
			setEditable(shown != null && shown.column.isEditable()
					&& (shown.line != tree.getNewLine() || shown.line.facade.editable.get()));
			String text = shown != null ? shown.toString() : null;
			if (!isEditing() && !Objects.equals(text, getText())) {
				setText(text);
				// Content that arrives later is set in the cell's layout pass, where a layout request
				// does not reach the table: the row would keep its old height.
				FXRunner.runLater(this::requestLayout);
			}
			updateStyle();
		}

		@Override
		protected double computePrefHeight(double width) {
			// The skin lays the text out in the height less the bottom padding once more, so a
			// wrapped text at its preferred height would lose its last line to "...".
			double height = super.computePrefHeight(width);
			return isWrapText() ? height + getPadding().getBottom() : height;
		}

		private void updateStyle() {
			if (shown == null) {
				setStyle(null);
				setAlignment(Pos.CENTER_LEFT);
				setWrapText(false);
				return;
			}
			ColumnFacade column = shown.column;
			setAlignment(Pos.valueOf(column.getAlignment().toUpperCase().replace('-', '_')));
			setWrapText(column.isMultiline());
			Color bg = shown.getBgColor();
			if (bg == null)
				bg = shown.line.facade.getBGColor();
			if (bg == null)
				bg = column.getBGColor();
			Color fg = shown.getFgColor();
			setStyle((bg != null ? "-fx-background-color: " + toCss(bg) + ";" : "")
					+ (fg != null ? "-fx-text-fill: " + toCss(fg) + ";" : ""));
		}

		@Override
		public void startEdit() {
			super.startEdit();
			if (!isEditing())
				return;
			FreeTextEditor editor = shown.column.isMultiline() ? new MultilineEditor() : new FreeTextEditor();
			editor.setOnCommit(text -> {
				if (isEditing())
					write((String) text);
			});
			editor.setOnHide(o -> cancelEdit());
			editor.show(this, shown.toString(), lastClick);
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			setText(shown != null ? shown.toString() : null);
		}

		/**
		 * Writes the text as value of the column's rule for the line's element; on the new line a
		 * new element of the root rule is made first. The lines are brought up to date.
		 */
		private void write(String text) {
			CellElement cell = shown;
			TreeItem<LineElement> item = getTableRow().getTreeItem();
			cancelEdit();
			Object value = text.isEmpty() ? null : text;
			ExecutionEngine.runInNewThread(() -> {
				ElementEditingManager editor = (ElementEditingManager) tree.config.ctx.env.getComponent("ElementEditor");
				LineElement line = cell.line;
				try {
					if (line == tree.getNewLine()) {
						EvaluationResultSegment element = (EvaluationResultSegment) editor.newElement(null,
								line.facade.getParsedRule().getCorrectPath(), null, null, line.ctx);
						editor.setElementValue(element, cell.column.getParsedRule().getCorrectPath(), value, line.ctx);
						tree.adaptParameters();
					} else {
						editor.setElementValue(line.getData(), cell.column.getParsedRule().getCorrectPath(), value, line.ctx);
						tree.refreshLine(item);
					}
				} catch (EvaluationException e) {
					Logger.logMessage(e.getProblems());
				}
			});
		}
	}

	private static String toCss(Color c) {
		return String.format("rgba(%d,%d,%d,%s)", (int) (c.getRed() * 255), (int) (c.getGreen() * 255),
				(int) (c.getBlue() * 255), c.getOpacity());
	}
}
