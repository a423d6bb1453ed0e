package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.ui.presentation.IActivatable;

import javafx.beans.property.ObjectProperty;

/**
 * A window that shows views in tabs.
 */
public interface IViewTabWindow {

	/**
	 * @return the view area active in this window
	 */
	ObjectProperty<IActivatable> getActiveArea();
}
