package de.evbenia.core.ui.find;

/**
 * Searches within the content of an {@link IFindTarget}.
 */
public interface IFindController {
}
