/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.fxom;

import de.evbenia.forms.ui.config.sb.metadata.util.PropertyName;

/**
 * A property whose value is a text.
 */
public class FXOMPropertyT extends FXOMProperty {

	private String value;

	public FXOMPropertyT(final FXOMDocument fxomDocument, final PropertyName name, final String value) {
		super(fxomDocument, name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
