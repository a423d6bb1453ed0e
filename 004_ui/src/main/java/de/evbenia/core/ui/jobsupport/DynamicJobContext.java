package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;

/**
 * A context whose element is looked up when asked for: the value stored under
 * {@link #ELEMENT_KEY} at the anchor or its nearest ancestor. Used for contexts created long
 * before they run (icons, menu items, buttons).
 */
public class DynamicJobContext extends JobContext {

	/** Node property key of the element a node stands for. */
	public static final Object ELEMENT_KEY = "dynamicJobContext.element";

	public DynamicJobContext(Node anchor) {
		super(null);
		this.anchor = anchor;
	}

	@Override
	public List<Object> getElements() {
		Object element = anchor != null ? PropertyUtil.findPropertyValue(anchor, ELEMENT_KEY) : null;
		if (element == null) {
			return super.getElements();
		}
		List<Object> elements = new ArrayList<>();
		elements.add(element);
		return elements;
	}
}
