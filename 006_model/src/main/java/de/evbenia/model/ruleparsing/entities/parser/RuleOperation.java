package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents an operation within the rule chain. The entries of an operation are
 * combined by operators of the same {@link OperationPriorities priority}.
 * 
 */
public class RuleOperation implements IRuleElement {

	/**
	 * Entries for the operation. The order of entries is related to the operation itself
	 * and with this, to the priorities.
	 */
	public final List<IRuleElement> entries = new ArrayList<IRuleElement>();

	/**
	 * Priority of the operations combination.
	 */
	public final OperationPriorities priority;

	/**
	 * Internal error of the operation itself.
	 */
	private II18nMsg error;

	/**
	 * The analyzed operand representing this operation.
	 */
	private IOperand analyzed;

	/**
	 * Base type definition related to this operation.
	 */
	public TypeDefinition baseType;

	/**
	 * Creates a new {@link RuleOperation}.
	 * 
	 * @param priority
	 *            priority of the operation
	 */
	public RuleOperation(OperationPriorities priority) {
		this.priority = priority;
	}

	@Override
	public boolean hasError() {
		// True only while an error is set; setError(null) clears it again.
		if (error != null) {
			return true;
		}
		return false;
	}

	@Override
	public II18nMsg getError() {
		return error;
	}

	@Override
	public boolean setError(II18nMsg error) {
		// Always accepts and returns true, so Analyzer never hands an operation's error on to the
		// next operator.
		this.error = error;
		return true;
	}

	/**
	 * Adds the rule elements to the operation. The order of following elements
	 * determines the rules priority in order to calculate the rules result.
	 * 
	 * @param element
	 *            new entry, either {@link RuleElement} or {@link RuleOperation}.
	 */
	public void add(IRuleElement element) {
		entries.add(element);
	}

	/**
	 * Returns the entries element at the given position.
	 * 
	 * @param index
	 *            requested entry
	 * @return entry or <code>null</code> if this position does not exist
	 */
	public IRuleElement getEntry(int index) {
		// Negative or too large indexes give null instead of an exception.
		if (index < 0 || index >= entries.size()) {
			return null;
		}
		return entries.get(index);
	}

	/**
	 * Returns the numbers of entries.
	 * 
	 * @return entry count
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Checks if this rule element does not contain any elements.
	 * 
	 * @return <code>true</code> if this operation is empty.
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Indicates that this operation is a single item whose first element has no
	 * partition yet, i.e. it is part of a freshly created sequence.
	 * 
	 * @return <code>true</code> if this operator is part of a fresh sequence
	 */
	public boolean isNew() {
		// For SINGLE_ITEM the first entry must exist and be a RuleElement, or get(0) or the cast
		// throws; other priorities never touch the entries.
		if (priority == OperationPriorities.SINGLE_ITEM
				&& ((RuleElement) entries.get(0)).partition == null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first {@link RuleOperator} found in this operation.
	 * 
	 * @return operator reference
	 */
	@Override
	public RuleOperator getOperator() {
		if (entries.isEmpty()) {
			return null;
		}
		// Only the first entry is asked; if it has no operator, null is returned even when later
		// entries have one.
		return entries.get(0).getOperator();
	}

	/**
	 * Returns the analyzed operand for this element.
	 * 
	 * @return analyzed operand
	 */
	@Override
	public IOperand getAnalyzed() {
		return analyzed;
	}

	/**
	 * Sets the analyzed operand for this element.
	 * 
	 * @param analyzed
	 *            operand
	 */
	@Override
	public void setAnalyzed(IOperand analyzed) {
		this.analyzed = analyzed;
	}

	/**
	 * Returns the chain of all {@link RulePartition} instances being part of this
	 * operation or one of its entries.
	 * 
	 * @return list of all partitions
	 */
	@Override
	public List<RulePartition> getPartitionChain() {
		List<RulePartition> partitions = new ArrayList<RulePartition>();
		for (IRuleElement entry : entries) {
			Collection<RulePartition> chain = entry.getPartitionChain();
			partitions.addAll(chain);
		}

		// Equations link their literal operand to the name operand for proposals.
		if (priority == OperationPriorities.EQUATION) {
			// Runs on every call, so the literal-to-name link is set again whenever the chain is
			// collected.
			checkTextOperand();
		}

		return partitions;
	}

	private void checkTextOperand() {
		RuleElement txt = null;
		RuleElement name = null;
		// search for the first literal operand and the first name.
		for (IRuleElement entry : entries) {
			if (entry instanceof RuleElement) {
				RuleElement el = (RuleElement) entry;
				// Elements without a partition carry no token and cannot be a literal or a name.
				if (el.partition == null) {
					continue;
				}
				// TEXT, NUMBER and DECIMAL all count as the literal; only the first literal and
				// the first NAME are kept.
				if (txt == null && el.partition.token == Tokens.TEXT) {
					txt = el;
				} else if (txt == null && el.partition.token == Tokens.NUMBER) {
					txt = el;
				} else if (txt == null && el.partition.token == Tokens.DECIMAL) {
					txt = el;
				} else if (name == null && el.partition.token == Tokens.NAME) {
					name = (RuleElement) entry;
				}
			}
		}
		// Nothing is linked unless both were found; an earlier proposalBase then stays as it is.
		if (name != null && txt != null) {
			txt.partition.proposalBase = name.partition;
		}
	}

	@Override
	public String toString() {
		return priority.toString() + " Container";
	}
}
