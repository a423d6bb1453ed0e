/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.fxom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object of a document: its scene-graph object and the objects it holds.
 */
public abstract class FXOMObject {

	private final FXOMDocument fxomDocument;
	Object sceneGraphObject;
	private FXOMObject parentObject;
	private final List<FXOMObject> childObjects = new ArrayList<>();

	protected FXOMObject(final FXOMDocument fxomDocument, final Object sceneGraphObject) {
		this.fxomDocument = fxomDocument;
		this.sceneGraphObject = sceneGraphObject;
	}

	public FXOMDocument getFxomDocument() {
		return fxomDocument;
	}

	public Object getSceneGraphObject() {
		return sceneGraphObject;
	}

	public FXOMObject getParentObject() {
		return parentObject;
	}

	public List<FXOMObject> getChildObjects() {
		return Collections.unmodifiableList(childObjects);
	}

	public void addChildObject(final FXOMObject child) {
		child.parentObject = this;
		childObjects.add(child);
	}
}
