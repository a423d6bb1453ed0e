package de.evbenia.core.ui;

/**
 * Marks classes that use the image names of the core user interface.
 */
public interface IImageNames {
}
