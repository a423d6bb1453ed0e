package de.evbenia.core.ui.controls.table;

import de.evbenia.core.ui.controls.ICellEditor;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * A node tree that renders the item of a cell.
 *
 * @param <T> the item type
 */
public interface ICellTemplate<T> {

	Node getNode();

	void setItem(T item);

	/**
	 * @return the editor for the cell, <code>null</code> if the template is not editable
	 */
	default ICellEditor getCellEditor() {
		return null;
	}

	/**
	 * @return the screen position of the last click into the template, <code>null</code> if unknown
	 */
	default Point2D getLastClick() {
		return null;
	}
}
