package de.evbenia.model.ui;

import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

/**
 * Registered SPI implementation of the model UI component: hands out the one metamodel editing
 * session of the repository.
 */
public class ModelApplicationComponent implements IApplicationComponent {

	private MMEditorController mmEditorController;

	@Override
	public double getPriorityLevel() {
		// After the model components (metamodel 3.0, variables 3.5).
		return 20.0;
	}

	@Override
	public void initialize(Environment env) {
		// nothing needed here: the editing session is created on first request
	}

	@Override
	public void start() {
		// nothing needed here
	}

	@Override
	public void dispose() {
		// nothing needed here
	}

	@Override
	public String getId() {
		// The id is the simple class name.
		return getClass().getSimpleName();
	}

	/**
	 * Created on the first call, once the repository's metamodel is loaded; its type facades then
	 * mirror the metamodel, and its pending changes mark the metamodel for saving.
	 */
	public synchronized MMEditorController getMMEditorController() {
		if (mmEditorController == null) {
			mmEditorController = new MMEditorController();
			mmEditorController.refresh();
			mmEditorController.opened();
		}
		return mmEditorController;
	}
}
