package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.util.List;

/**
 * An entry of a {@link RuleOperation}: a single {@link RuleElement} or a nested operation.
 */
public interface IRuleElement {

	boolean hasError();

	II18nMsg getError();

	/**
	 * Puts an error on this entry.
	 * 
	 * @param error
	 *            the error
	 * @return <code>true</code> if this entry took the error
	 */
	boolean setError(II18nMsg error);

	/** The operator in front of this entry, or <code>null</code>. */
	RuleOperator getOperator();

	IOperand getAnalyzed();

	void setAnalyzed(IOperand analyzed);

	/** All partitions of this entry, with their spaces, in text order. */
	List<RulePartition> getPartitionChain();
}
