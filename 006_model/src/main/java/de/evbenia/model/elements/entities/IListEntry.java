package de.evbenia.model.elements.entities;

/**
 * An entry of a to-many list ({@link PropertyList}); its value is the related element.
 */
public interface IListEntry extends IElement {
}
