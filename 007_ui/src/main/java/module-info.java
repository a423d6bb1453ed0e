/**
 * Declares the model UI module: it needs the model module and passes it on to its readers, exports
 * its control, view, job and transaction packages, and registers its application component.
 */
module de.evbenia.model.ui {
	requires transitive de.evbenia.model;
	requires org.fxyz3d.core;

	exports de.evbenia.model.ui;
	exports de.evbenia.model.ui.history.control;
	exports de.evbenia.model.ui.history.view;
	exports de.evbenia.model.ui.jobs;
	exports de.evbenia.model.ui.metamodel.control;
	exports de.evbenia.model.ui.metamodel.view;
	exports de.evbenia.model.ui.rule.control;
	exports de.evbenia.model.ui.rule.view;
	exports de.evbenia.model.ui.transactions;
	exports de.evbenia.model.ui.variables.control;
	exports de.evbenia.model.ui.variables.view;

	// Opened to all modules, while the view packages below are opened only to the FXML loader and
	// the core module.
	opens fxml.general.navigationRules;
	opens de.evbenia.model.ui.history.view to javafx.fxml, de.evbenia.core;
	opens de.evbenia.model.ui.metamodel.view to javafx.fxml, de.evbenia.core;
	opens de.evbenia.model.ui.rule.view to javafx.fxml, de.evbenia.core;
	opens de.evbenia.model.ui.variables.view to javafx.fxml, de.evbenia.core;

	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.model.ui.ModelApplicationComponent;
}
