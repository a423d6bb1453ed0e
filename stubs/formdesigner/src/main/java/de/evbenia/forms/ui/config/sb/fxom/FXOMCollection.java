/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.fxom;

import java.util.Collection;

/**
 * An object of a document that is a collection of the objects it holds.
 */
public class FXOMCollection extends FXOMObject {

	public FXOMCollection(final FXOMDocument fxomDocument, final Collection<?> sceneGraphObject) {
		super(fxomDocument, sceneGraphObject);
	}
}
