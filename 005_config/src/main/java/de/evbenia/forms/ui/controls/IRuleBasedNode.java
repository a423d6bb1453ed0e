package de.evbenia.forms.ui.controls;

import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;

import javafx.scene.Node;

/**
 * A control of a form whose content is given by a nav rule. Implemented by JavaFX nodes.
 */
public interface IRuleBasedNode {

	/**
	 * @return the node where the rule editor opens, or null to open it at this node itself
	 * (which must then be a Region)
	 */
	Node getNavRuleNode();

	/**
	 * Connects this node to the facade that holds its rule.
	 * @param facade - the facade
	 */
	void initializeRuleNode(RuledNodeFacade facade);
}
