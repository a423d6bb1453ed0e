package de.evbenia.core.text.managed;

/**
 * Told when a managed text was edited.
 */
@FunctionalInterface
public interface IChangeListener {

	void applyEdit(String old, String current);

}
