package de.evbenia.workbench.ui.view;

import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The main window: it shows the views in tabs, and saves the open repository when the user
 * closes the program.
 */
public class MainWindow extends WorkbenchWindow implements IViewTabWindow {

	private final ObjectProperty<IActivatable> activeArea = new SimpleObjectProperty<>();

	@Override
	public ObjectProperty<IActivatable> getActiveArea() {
		return activeArea;
	}

	@Override
	protected void aboutToClose() {
		Environment env = StartUpManager.getDefault().environment.get();
		if (env != null)
			((RepositoryPersistor) env.getComponent("RepositoryPersistor")).doSaveData(null);
	}
}
