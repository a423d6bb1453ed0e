package de.evbenia.core.utils;

/**
 * Signals a state the program should never reach.
 */
public class InternalError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalError(String msg) {
		super(msg);
	}

}
