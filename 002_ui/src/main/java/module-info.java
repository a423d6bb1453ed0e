/**
 * Module of the data merger UI. It opens the controller and preview view packages to FXML and core
 * for reflection, and provides DMApplicationComponent as the startup environment's application
 * component.
 */
module de.evbenia.datamerger.ui {
	requires de.evbenia.datamerger;
	requires de.evbenia.model;
	requires de.evbenia.tableview.ui;
	requires de.evbenia.core;
	
	opens de.evbenia.importing.ui.control to javafx.fxml, de.evbenia.core;
	opens de.evbenia.importing.ui.preview.view to javafx.fxml, de.evbenia.core;
	
	exports de.evbenia.importing.ui;
	exports de.evbenia.importing.ui.jobs;
	exports de.evbenia.importing.ui.preview.view;
	exports de.evbenia.importing.ui.preview.adaptjobs;
	exports de.evbenia.importing.ui.transactions;
	
	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.importing.ui.DMApplicationComponent;
}
