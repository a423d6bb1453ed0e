package de.evbenia.model.ui;

/**
 * Image names and layout constants of the model UI; extended by the UIs built on it.
 */
public interface IImageNames {
}
