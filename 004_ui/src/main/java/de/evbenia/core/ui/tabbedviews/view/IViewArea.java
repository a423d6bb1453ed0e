package de.evbenia.core.ui.tabbedviews.view;

/**
 * A view shown in a tab of a view window.
 */
public interface IViewArea {

	/**
	 * @return true if the view is part of a showing window
	 */
	boolean isVisible();

	/**
	 * @param type the type of elements
	 * @return true if the view shows elements of the type; a view that does not say so shows none
	 */
	default boolean showsElement(Object type) {
		return false;
	}
}
