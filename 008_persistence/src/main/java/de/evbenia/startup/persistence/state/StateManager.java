package de.evbenia.startup.persistence.state;

import de.evbenia.core.logging.Logger;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the state of the user interface (e.g. dialog positions) between sessions, in the file
 * state.properties of the instance area. A value is stored under "chapter/key".
 */
public class StateManager {

	private static StateManager singleton;

	private final Properties state = new Properties();

	private StateManager() {
		try (InputStream in = getStateFile().getInputStream()) {
			state.load(in);
		} catch (IOException e) {} // no state saved so far
	}

	public static synchronized StateManager getDefault() {
		if (singleton == null)
			singleton = new StateManager();
		return singleton;
	}

	public synchronized boolean hasChapter(String chapter) {
		return state.stringPropertyNames().stream().anyMatch(k -> k.startsWith(chapter + "/"));
	}

	/**
	 * @throws NumberFormatException If the value is missing or no number.
	 */
	public synchronized int getInt(String chapter, String key) {
		return Integer.parseInt(state.getProperty(chapter + "/" + key));
	}

	/**
	 * Sets the value and saves the state.
	 */
	public synchronized void add(String chapter, String key, String value) {
		state.setProperty(chapter + "/" + key, value);
		try (OutputStream out = getStateFile().getOutputStream()) {
			state.store(out, null);
		} catch (IOException e) {
			Logger.logInternalError(this, "the UI state cannot be saved", e);
		}
	}

	private static Resource getStateFile() {
		return InstallDirStructurePolicy.getDefault().getInstanceArea().createResource("state.properties");
	}
}
