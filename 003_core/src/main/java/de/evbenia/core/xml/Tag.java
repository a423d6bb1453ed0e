package de.evbenia.core.xml;

import org.w3c.dom.Element;

/**
 * A parsed XML element, handed to {@link XMLMemento#afterLoad(Tag, Object)} for the root.
 */
public class Tag {

	public final Element element;

	Tag(Element element) {
		this.element = element;
	}
}
