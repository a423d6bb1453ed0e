package de.evbenia.model.metamodel.process;

/**
 * Creates the rule managers kept by a component, when a validation context activates its rules
 * (see ValidationContext.activateRules).
 */
public interface IRuleInitializer {

	void initializeRuleManagers();
}
