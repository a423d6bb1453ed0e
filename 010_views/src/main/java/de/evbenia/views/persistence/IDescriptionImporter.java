package de.evbenia.views.persistence;

/**
 * Marks a loader that reads view descriptions into the program.
 */
public interface IDescriptionImporter {
}
