package de.evbenia.model.metamodel.entities.basetypes;

/**
 * Marks the base types of numbers.
 */
public interface INumericTypeDefinition {
}
