/*
 * Checked exception carrying a message about an invalid argument.
 */
package de.evbenia.core.utils;

public class InvalidArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String msg) {
		super(msg);
	}

}
