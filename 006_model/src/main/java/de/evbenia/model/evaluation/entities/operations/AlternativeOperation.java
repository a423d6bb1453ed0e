/*
 * Joins operands by '|'. When every operand is boolean it acts as an or, stopping at the first
 * true value. Otherwise it collects the values of all operands in order, e.g. as a set of
 * alternatives on the right side of a comparison.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Operands joined by '|': true if one of the conditions holds; for other values all
 * alternatives, e.g. as right side of a comparison.
 */
public class AlternativeOperation extends AbstractVectorOperation {

	@Override
	protected int getBinding() {
		return 1;
	}

	@Override
	protected boolean accepts(TypeDefinition td) {
		return true;
	}

	@Override
	public TypeDefinition getSegmentType() {
		// Outside the all-boolean case, the type of the first operand stands for the whole list.
		return allOf(BaseTypeFactory.getBooleanType()) ? BaseTypeFactory.getBooleanType()
				: operands.isEmpty() || operands.get(0) == null ? null : operands.get(0).getResultingType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		boolean conditions = allOf(BaseTypeFactory.getBooleanType());
		List<IElement> result = new ArrayList<>();
		for (int i = 0; i < operands.size(); i++) {
			for (IElement e : values(i, input, ctx)) {
				// The remaining operands are not evaluated once any true value is found.
				if (conditions && e.getBooleanValue())
					return List.of(new BooleanElement(true));
				result.add(e);
			}
		}
		// Without a true value the result is false, including when no operand gives a value.
		return conditions ? List.of(new BooleanElement(false)) : result;
	}
}
