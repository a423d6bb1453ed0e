package de.evbenia.model.elements.entities;

/**
 * A value of a base type (string, number, boolean, date).
 */
public interface IPrimitiveElement extends IFieldEntry {
}
