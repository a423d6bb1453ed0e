/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.fxom;

import de.evbenia.forms.ui.config.sb.metadata.util.PropertyName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of a document with its property values, in document order.
 */
public class FXOMInstance extends FXOMObject {

	private final Map<PropertyName, FXOMProperty> properties = new LinkedHashMap<>();

	public FXOMInstance(final FXOMDocument fxomDocument, final Object sceneGraphObject) {
		super(fxomDocument, sceneGraphObject);
	}

	public Map<PropertyName, FXOMProperty> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	void addProperty(final int index, final FXOMProperty property) {
		List<FXOMProperty> list = new ArrayList<>(properties.values());
		list.add(index, property);
		properties.clear();
		list.forEach(p -> properties.put(p.getName(), p));
	}
}
