package de.evbenia.core.actions;

/**
 * An action that can be run with parameters.
 */
public interface IActionHandler {

	ActionKey getAction();

	String getActionDescription();

	Object run(Object... params) throws Exception;

}
