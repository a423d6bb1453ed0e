package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;

/**
 * An operator in front of a {@link RuleElement}: binary (joining it to the element before) or
 * unary.
 */
public class RuleOperator {

	public ITokens token;
	/** Partition of the operator; <code>null</code> for an operator not typed in. */
	public RulePartition partition;

	public RuleOperator(ITokens token, RulePartition partition) {
		this.token = token;
		this.partition = partition;
	}

	public String getText() {
		return partition != null ? partition.getText() : token.getText();
	}

	@Override
	public String toString() {
		return getText();
	}
}
