package de.evbenia.model.evaluation.entities.filters;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * The condition in square brackets behind a segment: keeps the elements for which it holds. A
 * number instead of a condition keeps the element at that position (counted from 1).
 */
public class SegmentFilter {

	public final IOperand operand;

	public SegmentFilter(IOperand operand) {
		this.operand = operand;
	}

	/**
	 * Tells whether an analysed expression may serve as filter: a condition or a position.
	 */
	public static boolean accept(IOperand operand) {
		return operand.isBooleanType() || operand instanceof NumberOperand;
	}

	/**
	 * Types are no part of a filter.
	 */
	public void checkOperandType(IOperand member, int index) throws ValidationFailedException {
		if (member != null && member.isTypeSegment())
			throw new ValidationFailedException(ValidationError.NOT_VALID_FILTER_TYPE);
	}

	/**
	 * @return the given elements the filter keeps, in their order
	 */
	public List<IElement> evaluate(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		if (operand instanceof NumberOperand) {
			int index = ((NumberOperand) operand).getIntValue() - 1;
			return index >= 0 && index < elements.size() ? List.of(elements.get(index)) : List.of();
		}
		List<IElement> result = new ArrayList<>();
		for (IElement e : elements) {
			for (IElement value : operand.evaluatePath(List.of(e), ctx)) {
				if (value.getBooleanValue()) {
					result.add(e);
					break;
				}
			}
		}
		return result;
	}
}
