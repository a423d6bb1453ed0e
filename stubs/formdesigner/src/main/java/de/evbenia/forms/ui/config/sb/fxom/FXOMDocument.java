/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.fxom;

import java.util.ArrayList;
import java.util.List;

/**
 * A form document: a tree of {@link FXOMObject}s, each holding a scene-graph object.
 */
public class FXOMDocument {

	private FXOMObject fxomRoot;

	public FXOMObject getFxomRoot() {
		return fxomRoot;
	}

	public void setFxomRoot(final FXOMObject fxomRoot) {
		this.fxomRoot = fxomRoot;
	}

	/**
	 * Rebuilds the scene graph: every object gets a new scene-graph object of the same class;
	 * the document's objects and property values stay.
	 */
	public void refreshSceneGraph() throws ReflectiveOperationException {
		List<FXOMObject> objects = new ArrayList<>();
		if (fxomRoot != null) {
			objects.add(fxomRoot);
		}
		while (!objects.isEmpty()) {
			FXOMObject o = objects.remove(0);
			o.sceneGraphObject = o.sceneGraphObject.getClass().getDeclaredConstructor().newInstance();
			objects.addAll(o.getChildObjects());
		}
	}
}
