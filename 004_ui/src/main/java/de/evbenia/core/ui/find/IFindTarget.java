package de.evbenia.core.ui.find;

/**
 * An area whose content can be searched.
 */
public interface IFindTarget {

	IFindController getFindController();

	boolean canEnableFindHandler();

	boolean isShowing();

	/**
	 * @return the text at the current position, e.g. of the focused cell
	 */
	String getCurrentText();
}
