/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.fxom;

import de.evbenia.forms.ui.config.sb.metadata.util.PropertyName;

/**
 * A property of an {@link FXOMInstance}.
 */
public abstract class FXOMProperty {

	private final FXOMDocument fxomDocument;
	private final PropertyName name;

	protected FXOMProperty(final FXOMDocument fxomDocument, final PropertyName name) {
		this.fxomDocument = fxomDocument;
		this.name = name;
	}

	public FXOMDocument getFxomDocument() {
		return fxomDocument;
	}

	public PropertyName getName() {
		return name;
	}

	/**
	 * @param index - position among the instance's properties
	 * @param newParentInstance - the instance that gets this property
	 */
	public void addToParentInstance(final int index, final FXOMInstance newParentInstance) {
		newParentInstance.addProperty(index, this);
	}
}
