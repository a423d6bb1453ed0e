/*
 * Models a numeric "from..to" range from its first two operands. The includes method tests a
 * number against the first value of each bound. The evaluateSegment method expands a range with
 * two integer bounds into each integer in it, and otherwise returns the bound values themselves.
 * The result type is integer only when allOf holds for the integer type, else decimal.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;

import java.util.ArrayList;
import java.util.List;

/**
 * A range of numbers "from..to". Compared with '=' it holds for values within the bounds; as value
 * it gives all integers of the range, or both bounds for decimals.
 */
public class RangeOperation extends AbstractVectorOperation {

	@Override
	protected int getBinding() {
		return 3;
	}

	@Override
	protected boolean accepts(TypeDefinition td) {
		return isNumeric(td);
	}

	@Override
	protected String separator(ITokens operator) {
		return operator.getText();
	}

	@Override
	public TypeDefinition getSegmentType() {
		return allOf(BaseTypeFactory.getIntegerType()) ? BaseTypeFactory.getIntegerType() : BaseTypeFactory.getDecimalType();
	}

	private Number bound(int index, List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		// A missing operand or an empty result gives null, which leaves that side open. Only the
		// first value of a bound counts.
		List<IElement> values = index < operands.size() ? values(index, input, ctx) : List.of();
		return values.isEmpty() ? null : values.get(0).getNumberValue();
	}

	/**
	 * Tells whether the value lies within the range; a missing bound does not limit it.
	 */
	public boolean includes(Number value, List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		Number from = bound(0, input, ctx);
		Number to = bound(1, input, ctx);
		// Both ends are inclusive, so 1..10 includes 1 and 10.
		return value != null && (from == null || value.doubleValue() >= from.doubleValue())
				&& (to == null || value.doubleValue() <= to.doubleValue());
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		Number from = bound(0, input, ctx);
		Number to = bound(1, input, ctx);
		List<IElement> result = new ArrayList<>();
		// 2..4 gives 2, 3, 4, while 5..3 gives an empty list.
		if (getSegmentType() == BaseTypeFactory.getIntegerType() && from != null && to != null) {
			for (int i = from.intValue(); i <= to.intValue(); i++)
				result.add(new IntegerElement(i));
		} else {
			// A decimal or half-open range gives only its bounds, so 1.5..2.5 gives [1.5, 2.5].
			for (int i = 0; i < 2; i++)
				result.addAll(i < operands.size() ? values(i, input, ctx) : List.of());
		}
		return result;
	}
}
