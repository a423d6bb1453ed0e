package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.AdditionOperation;
import de.evbenia.model.evaluation.entities.operations.AlternativeOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;

/**
 * Priorities of the operators, the weakest binding first: an operation of a higher priority
 * becomes an entry of an operation of a lower one.
 */
public enum OperationPriorities {

	/** One entry without operator. */
	SINGLE_ITEM,
	/** Entries separated by commas. */
	PARAMETER,
	/** Alternatives joined by {@link Tokens#OR}. */
	ALTERNATIVE,
	/** Comparisons. */
	EQUATION,
	/** Ranges from..to. */
	RANGE,
	/** Sums and differences. */
	ADDITION;

	public boolean greater(OperationPriorities p) {
		return ordinal() > p.ordinal();
	}

	public boolean lessEqual(OperationPriorities p) {
		return ordinal() <= p.ordinal();
	}

	/**
	 * Creates the operand that combines the entries of an operation of this priority.
	 * 
	 * @return the operand, or <code>null</code> for a single item
	 */
	public MultiOperand createOperation() {
		switch (this) {
		case SINGLE_ITEM:
			return null;
		case PARAMETER:
			return new OperandsList();
		case ALTERNATIVE:
			return new AlternativeOperation();
		case EQUATION:
			return new EquationOperation();
		case RANGE:
			return new RangeOperation();
		default:
			return new AdditionOperation();
		}
	}
}
