/**
 * Admin module: exports the access packages and registers CurrentUserManager as an application
 * component.
 */
module de.evbenia.admin {
	requires transitive de.evbenia.model;

	exports de.evbenia.admin.access.entities;
	exports de.evbenia.admin.access.process;

	provides de.evbenia.startup.environment.IApplicationComponent with de.evbenia.admin.access.process.CurrentUserManager;
}
