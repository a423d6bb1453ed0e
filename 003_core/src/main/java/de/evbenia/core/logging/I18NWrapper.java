/*
 * Holds one given string in a property and returns it unchanged as key, text and string form, so
 * no language lookup is involved.
 */
package de.evbenia.core.logging;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A fixed text that is not translated.
 */
public class I18NWrapper implements II18nMsg {

	private final StringProperty text;

	public I18NWrapper(String text) {
		this.text = new SimpleStringProperty(this, "text", text);
	}

	@Override
	public String getKey() {
		return text.get();
	}

	@Override
	public StringProperty text() {
		return text;
	}

	/**
	 * Overrides the interface default, which would look the key up through I18NMessages.
	 */
	@Override
	public String getText() {
		return text.get();
	}

	@Override
	public String toString() {
		return text.get();
	}

}
