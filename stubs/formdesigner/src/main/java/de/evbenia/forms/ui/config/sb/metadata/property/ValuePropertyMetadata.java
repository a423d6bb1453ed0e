/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.metadata.property;

import de.evbenia.forms.ui.config.sb.metadata.util.PropertyName;

/**
 * Describes a property whose value the inspector edits.
 */
public abstract class ValuePropertyMetadata {

	private final PropertyName name;

	protected ValuePropertyMetadata(final PropertyName name) {
		this.name = name;
	}

	public PropertyName getName() {
		return name;
	}
}
