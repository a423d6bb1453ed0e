module de.evbenia.tableview.ui {
	requires transitive de.evbenia.model.ui;
	requires transitive de.evbenia.views;

	exports de.evbenia.tableview.ui;
	exports de.evbenia.tableview.ui.config.control;
	exports de.evbenia.tableview.ui.config.facades;
	exports de.evbenia.tableview.ui.config.jobs;
	exports de.evbenia.tableview.ui.config.view;
	exports de.evbenia.tableview.ui.table;
	exports de.evbenia.tableview.ui.view.control;
	exports de.evbenia.tableview.ui.view.dialogs;
	exports de.evbenia.tableview.ui.view.jobs;
	exports de.evbenia.tableview.ui.view.view;

	// presenters get their fx:id fields from FXML; the core creates them and the dialogs by reflection
	opens de.evbenia.tableview.ui.config.view to javafx.fxml, de.evbenia.core;
	opens de.evbenia.tableview.ui.view.dialogs to javafx.fxml, de.evbenia.core;
	opens de.evbenia.tableview.ui.view.view to javafx.fxml, de.evbenia.core;
	// FXML loaded by path through the class loader
	opens fxml.tableview;
	opens fxml.tableview.config;
	// the data merger's preview templates, loaded by path through the class loader: the given
	// module-info of de.evbenia.datamerger.ui opens no resource folder, so they ship here
	opens fxml.datamerger;
}
