/*
 * Plugs the data merger UI into the startup environment as an application component with priority
 * 25.0. Initialization, start and disposal do nothing, and the id is the simple class name.
 */
package de.evbenia.importing.ui;

import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

/**
 * Registered SPI implementation of the data merger UI component.
 */
public class DMApplicationComponent implements IApplicationComponent {

	@Override
	public double getPriorityLevel() {
		return 25.0;
	}

	@Override
	public void initialize(Environment env) {
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void dispose() {
	}

	@Override
	public String getId() {
		return getClass().getSimpleName();
	}
}
