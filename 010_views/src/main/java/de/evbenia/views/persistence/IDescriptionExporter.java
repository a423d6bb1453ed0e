package de.evbenia.views.persistence;

/**
 * Marks a saver that writes view descriptions out of the program.
 */
public interface IDescriptionExporter {
}
