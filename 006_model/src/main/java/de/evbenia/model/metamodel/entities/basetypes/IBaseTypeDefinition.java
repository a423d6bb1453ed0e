package de.evbenia.model.metamodel.entities.basetypes;

/**
 * Marks the base types, whose values are primitive elements.
 */
public interface IBaseTypeDefinition {
}
