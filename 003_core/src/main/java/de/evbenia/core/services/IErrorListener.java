package de.evbenia.core.services;

/**
 * Told when the application has to close because of a fatal error.
 */
@FunctionalInterface
public interface IErrorListener {

	void emergencyClose(boolean restart);

}
