package de.evbenia.model.elements.entities;

/**
 * A value held in the property slot of an element: a base-type value, a related element, or a
 * list of related elements.
 */
public interface IFieldEntry extends IElement {
}
