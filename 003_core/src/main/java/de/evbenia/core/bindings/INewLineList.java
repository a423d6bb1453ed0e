package de.evbenia.core.bindings;

import javafx.beans.property.ObjectProperty;

/**
 * A list that ends with a "new" placeholder element, e.g. the new line of a table.
 */
public interface INewLineList<E> {

	/**
	 * The current placeholder, or null.
	 */
	ObjectProperty<E> newElementProperty();

}
