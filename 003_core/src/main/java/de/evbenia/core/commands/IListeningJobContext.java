package de.evbenia.core.commands;

import javafx.beans.value.ChangeListener;

/**
 * A context whose primary element follows the focus; the listener gets the new element.
 */
public interface IListeningJobContext {

	void addFocusListener(ChangeListener<Object> l);

}
