package de.evbenia.core.ui.controls.table;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.ObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.IndexedCell;

/**
 * Marks the cell that shows the "new element" of a list with the pseudo class <code>:new-line</code> and
 * shows the given hint in it while it has no text of its own.
 *
 * @param <R> the item type
 */
public class NewLineSupport<R> {

	private static final PseudoClass NEW_LINE = PseudoClass.getPseudoClass("new-line");

	private final II18nMsg key;
	private final ObjectProperty<?> newElement;

	public NewLineSupport(II18nMsg key, ObjectProperty<?> newElement) {
		this.key = key;
		this.newElement = newElement;
	}

	public void adaptNewLine(IndexedCell<R> cell) {
		boolean isNew = !cell.isEmpty() && cell.getItem() != null && cell.getItem() == newElement.get();
		cell.pseudoClassStateChanged(NEW_LINE, isNew);
		if (isNew && !cell.textProperty().isBound() && (cell.getText() == null || cell.getText().isEmpty())) {
			cell.setText(key.getText());
		}
	}
}
