module de.evbenia.workbench {
	requires de.evbenia.startup;
	// the status bar shows the status of the active table view
	requires de.evbenia.tableview.ui;

	// the contributions name the jobs and the licence dialog; FXML and the core load the dialog
	exports de.evbenia.workbench.ui.jobs;
	opens de.evbenia.workbench.ui.view to javafx.fxml, de.evbenia.core;

	provides de.evbenia.runtime.IStartupService with de.evbenia.workbench.Application;
}
