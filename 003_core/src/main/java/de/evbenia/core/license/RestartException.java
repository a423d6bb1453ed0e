package de.evbenia.core.license;

import de.evbenia.core.logging.II18nMsg;

/**
 * Thrown when the program has to be restarted, e.g. after a licence change. The message tells
 * the user why.
 */
public class RestartException extends Exception {

	private final II18nMsg msg;

	public RestartException(II18nMsg msg) {
		this.msg = msg;
	}

	public II18nMsg getI18nMessage() {
		return msg;
	}

}
