/**
 * Declares the views module, exporting its packages and registering both view managers as
 * application components.
 */
module de.evbenia.views {
	requires transitive de.evbenia.model;

	exports de.evbenia.views;
	exports de.evbenia.views.entities;
	exports de.evbenia.views.jobs;
	exports de.evbenia.views.persistence;
	exports de.evbenia.views.process;
	exports de.evbenia.views.table.entities;
	exports de.evbenia.views.table.persistence;
	exports de.evbenia.views.table.process;

	// Deep reflective access to the table entities is opened to the core module only.
	opens de.evbenia.views.table.entities to de.evbenia.core;

	provides de.evbenia.startup.environment.IApplicationComponent with
		de.evbenia.views.process.ViewDescriptionsManager,
		de.evbenia.views.table.process.TableDescriptionManager;
}
