/*
 * Declares an empty public class with no fields or methods.
 */
package de.evbenia.model.ui.rule.control;

public class NavRuleProposalManager {
}
