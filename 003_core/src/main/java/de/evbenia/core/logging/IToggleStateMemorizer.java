package de.evbenia.core.logging;

/**
 * Keeps the state of a message's "don't show again" toggle.
 */
public interface IToggleStateMemorizer {

	boolean getToggleState();

	void rememberToggleState();

}
