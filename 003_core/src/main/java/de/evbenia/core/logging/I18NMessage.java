package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A message key with parameters. Parameters may be keys or observable values; the text is
 * rendered again when they or the language change.
 */
public class I18NMessage implements II18nMsg {

	public final II18nMsg key;
	public final List<Object> params;
	/**
	 * Set by {@link I18NMessages} once listeners on observable parameters are registered.
	 */
	public boolean paramsRegistered;
	private StringProperty text;

	public I18NMessage(II18nMsg key, Object... params) {
		this.key = key;
		this.params = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
	}

	@Override
	public String getKey() {
		return key.getKey();
	}

	@Override
	public synchronized StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty(this, "text");
			refresh();
		}
		return text;
	}

	public Object getParam0() {
		return params.isEmpty() ? null : params.get(0);
	}

	public void setParameter(int index, Object value) {
		params.set(index, value);
		if (text != null)
			refresh();
	}

	@Override
	public String toString() {
		return getText();
	}

}
