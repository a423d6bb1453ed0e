package de.evbenia.core.ui.controls.table;

import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;

/**
 * A context of the elements of a {@link TreeTableView}.
 *
 * @param <T> the line type of the table
 */
public class TreeTableJobContext<T> extends CellJobContext {

	public TreeTableJobContext(Object element) {
		super(element);
	}

	/**
	 * @return the value of the cell the user acted on, else the value of the focused cell if it is selected,
	 *         else <code>null</code>
	 */
	public Object getPrimaryCell() {
		if (cell instanceof TreeTableCell) {
			return ((TreeTableCell<?, ?>) cell).getItem();
		}
		TreeTableView<?> table = anchor instanceof TreeTableView ? (TreeTableView<?>) anchor
				: anchor instanceof TreeTableCell ? ((TreeTableCell<?, ?>) anchor).getTreeTableView() : null;
		if (table == null) {
			return null;
		}
		TreeTablePosition<?, ?> pos = table.getFocusModel().getFocusedCell();
		if (pos == null || pos.getTableColumn() == null || !table.getSelectionModel().getSelectedCells().contains(pos)) {
			return null;
		}
		return pos.getTableColumn().getCellObservableValue(pos.getRow()).getValue();
	}
}
