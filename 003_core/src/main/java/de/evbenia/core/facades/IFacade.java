package de.evbenia.core.facades;

/**
 * An editable stand-in for an element: it takes the element's values ({@link #refresh()}) and
 * writes the edited values back ({@link #commitChanges()}).
 */
public interface IFacade<T> extends IDataWrapper<T> {

	/**
	 * Takes the current values of the element.
	 */
	void refresh();

	/**
	 * Writes the edited values to the element.
	 * @return false if that failed; true by default, for facades that edit the element directly.
	 */
	default boolean commitChanges() {
		return true;
	}

}
