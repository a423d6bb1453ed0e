package de.evbenia.core.logging;

/**
 * An exception that carries its problems as a {@link Message}.
 */
public class CompositeProblemException extends Exception {

	private final Message problems;

	public CompositeProblemException(II18nMsg key) {
		problems = Message.createErrorMessage(null, key, false, null);
	}

	public Message getProblems() {
		return problems;
	}

}
