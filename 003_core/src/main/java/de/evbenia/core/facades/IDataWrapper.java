package de.evbenia.core.facades;

/**
 * Wraps a data element.
 */
public interface IDataWrapper<T> {

	T getElement();

}
