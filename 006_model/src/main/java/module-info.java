/**
 * Declares the model module: it exports each of the packages listed below and offers seven of its
 * managers as application components through the service loader.
 */
module de.evbenia.model {
	// Transitive, so any module that reads this one also reads the startup module, whose
	// environment, persistence and component types appear in the exported API.
	requires transitive de.evbenia.startup;

	exports de.evbenia.model;
	exports de.evbenia.model.elements.entities;
	exports de.evbenia.model.elements.process;
	exports de.evbenia.model.elements.process.events;
	exports de.evbenia.model.evaluation.actions;
	exports de.evbenia.model.evaluation.entities;
	exports de.evbenia.model.evaluation.entities.filters;
	exports de.evbenia.model.evaluation.entities.functions;
	exports de.evbenia.model.evaluation.entities.operands;
	exports de.evbenia.model.evaluation.entities.operations;
	exports de.evbenia.model.evaluation.entities.variables;
	exports de.evbenia.model.evaluation.formatting;
	exports de.evbenia.model.evaluation.process;
	exports de.evbenia.model.filters.process;
	exports de.evbenia.model.history.entities;
	exports de.evbenia.model.history.entities.transactions;
	exports de.evbenia.model.history.persistence;
	exports de.evbenia.model.history.process;
	exports de.evbenia.model.metamodel.entities;
	exports de.evbenia.model.metamodel.entities.basetypes;
	exports de.evbenia.model.metamodel.history;
	exports de.evbenia.model.metamodel.persistence;
	exports de.evbenia.model.metamodel.process;
	exports de.evbenia.model.ruleparsing.entities;
	exports de.evbenia.model.ruleparsing.entities.constants;
	exports de.evbenia.model.ruleparsing.entities.parser;
	exports de.evbenia.model.ruleparsing.jobs;
	exports de.evbenia.model.ruleparsing.process;
	exports de.evbenia.model.variables.process;

	// Each class named here must implement IApplicationComponent and be constructible by
	// ServiceLoader, through a public no-argument constructor or a public static provider method;
	// a manager left out of this list is not found through the service loader.
	provides de.evbenia.startup.environment.IApplicationComponent with
		de.evbenia.model.metamodel.process.MetaModelManager,
		de.evbenia.model.metamodel.process.ControlledPathTypeManager,
		de.evbenia.model.elements.process.ModelKernelManager,
		de.evbenia.model.history.process.ModelHistoryManager,
		de.evbenia.model.evaluation.process.ElementEditingManager,
		de.evbenia.model.variables.process.VariablesManager,
		de.evbenia.model.filters.process.ParametricFiltersManager;
}
