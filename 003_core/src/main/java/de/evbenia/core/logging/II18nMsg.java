package de.evbenia.core.logging;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.IEventListener;

import javafx.beans.property.StringProperty;

/**
 * A message key whose text follows the current language. Keys listen to
 * {@link I18NMessages#languageListeners} and refresh their text when the language changes.
 */
public interface II18nMsg extends IEventListener {

	String getKey();

	/**
	 * The text in the current language, updated by {@link #refresh()}.
	 */
	StringProperty text();

	default String getText() {
		return I18NMessages.getMessage(this);
	}

	default void refresh() {
		text().set(I18NMessages.getMessage(this));
	}

	@Override
	default void handleEvent(Event event) {
		refresh();
	}

}
