/**
 * Declares the startup module: core is required transitively so that modules reading this one also
 * see core's types, and the HTTP client serves licence requests.
 */
module de.evbenia.startup {
	requires transitive de.evbenia.core;
	requires java.net.http;

	exports de.evbenia.startup;
	exports de.evbenia.startup.environment;
	exports de.evbenia.startup.persistence.changeRecords;
	exports de.evbenia.startup.persistence.entities;
	exports de.evbenia.startup.persistence.jobs;
	exports de.evbenia.startup.persistence.policies;
	exports de.evbenia.startup.persistence.process;
	exports de.evbenia.startup.persistence.repository;
	exports de.evbenia.startup.persistence.state;
	exports de.evbenia.persistence.entities;
	exports de.evbenia.persistence.process;

	// The service loader in StartUpManager.selectRepository finds components only through this
	// uses clause, and the provides line makes RepositoryPersistor one of them.
	uses de.evbenia.startup.environment.IApplicationComponent;
	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.startup.persistence.repository.RepositoryPersistor;
}
