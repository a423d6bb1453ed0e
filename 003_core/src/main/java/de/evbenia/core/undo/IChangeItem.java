package de.evbenia.core.undo;

/**
 * Marks an element whose changes are saved.
 */
public interface IChangeItem {
}
