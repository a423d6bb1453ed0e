package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * An operation joining the value lists of its operands by operators of one binding.
 */
public abstract class AbstractVectorOperation extends MultiOperand {

	/**
	 * Tells whether values of the given type may be joined by this operation.
	 */
	protected abstract boolean accepts(TypeDefinition td);

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		super.checkOperandType(operand, index);
		if (!accepts(operand.getResultingType()))
			throw new ValidationFailedException(EvaluationMessage.WrongOperandType);
	}

	/**
	 * True if all operands give values of the type.
	 */
	protected boolean allOf(TypeDefinition td) {
		for (IOperand operand : operands)
			if (operand == null || operand.getResultingType() != td)
				return false;
		return true;
	}
}
