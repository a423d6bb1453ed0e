package de.evbenia.core.commands;

import java.util.List;

/**
 * A drop context: the element dropped on and the dragged elements.
 */
public interface IReferenceContext {

	boolean reorder();

	Object getReferenceElement();

	List<Object> getSourceElements();

}
