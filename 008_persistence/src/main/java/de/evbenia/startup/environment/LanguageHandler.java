package de.evbenia.startup.environment;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Collects the message texts that the modules ship and chooses the language.
 */
public class LanguageHandler {

	/**
	 * Every module keeps its English texts in this file (outside its packages, so that it is not
	 * encapsulated).
	 */
	public static final String MESSAGES_EN = "META-INF/evbenia/messages_en.properties";

	private static LanguageHandler singleton;

	private LanguageHandler() {}

	public static synchronized LanguageHandler getDefault() {
		if (singleton == null)
			singleton = new LanguageHandler();
		return singleton;
	}

	/**
	 * Only English texts exist, so English is chosen.
	 */
	public void collectI18NMessages() {
		try {
			Enumeration<URL> files = LanguageHandler.class.getClassLoader().getResources(MESSAGES_EN);
			while (files.hasMoreElements()) {
				try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
					I18NMessages.messages_en.load(in);
				}
			}
		} catch (IOException e) {
			Logger.logInternalError(this, "the message files cannot be read", e);
		}
		I18NMessages.setLanguage("en");
	}
}
