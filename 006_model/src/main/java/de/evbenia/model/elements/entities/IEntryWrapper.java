package de.evbenia.model.elements.entities;

/**
 * Wraps the real entry of a property slot, e.g. with its history.
 */
public interface IEntryWrapper {

	IFieldEntry getEntry();

	/**
	 * @return The wrapped entry of a wrapper, else the element itself.
	 */
	static IElement unwrap(IElement e) {
		return e instanceof IEntryWrapper ? ((IEntryWrapper) e).getEntry() : e;
	}
}
