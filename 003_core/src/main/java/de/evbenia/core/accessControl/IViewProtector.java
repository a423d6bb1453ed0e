package de.evbenia.core.accessControl;

import javafx.beans.value.ObservableValue;

/**
 * Guards a view.
 */
public interface IViewProtector extends IProtector {

	/**
	 * True if the view belongs to the current user only.
	 */
	ObservableValue<Boolean> personal();

}
