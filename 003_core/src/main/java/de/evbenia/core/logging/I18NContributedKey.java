package de.evbenia.core.logging;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A message key given as a string, e.g. by a contribution.
 */
public class I18NContributedKey implements II18nMsg {

	private final String key;
	private StringProperty text;

	public I18NContributedKey(String key) {
		this.key = key;
	}

	@Override
	public String getKey() {
		return key;
	}

	/**
	 * The property holds this key as its bean, so a bound text keeps the (weakly listening) key alive.
	 */
	@Override
	public synchronized StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty(this, "text");
			refresh();
		}
		return text;
	}

	@Override
	public String toString() {
		return key;
	}

}
