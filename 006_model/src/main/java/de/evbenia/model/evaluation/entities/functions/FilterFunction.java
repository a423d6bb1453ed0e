/*
 * Passes on the input elements that the filter category named by the parameter accepts. The
 * category is resolved in initialize and checked for null in checkErrors. The result keeps the
 * type of its input, so a following segment works on the same type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * filter("category"): passes on the elements chosen in the filter category.
 */
public class FilterFunction extends AbstractPushThroughFunction implements IFilterFunction {

	private FilterCategory category;

	public FilterFunction(String name) {
		super(name);
	}

	@Override
	protected int getMaxParameters() {
		return 1;
	}

	@Override
	public void initialize(ValidationContext ctx) {
		category = FilterCategory.of(ctx, operands);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		super.checkErrors(ctx);
		if (category == null)
			throw new ValidationFailedException(EvaluationMessage.UnknownFilterCategory);
	}

	@Override
	public List<IElement> evaluate(List<IElement> elements, EvaluationContext ctx) {
		// The order of the input is kept; an empty input or a category accepting nothing gives an
		// empty list.
		List<IElement> result = new ArrayList<>();
		for (IElement e : elements)
			if (category.accepts(e))
				result.add(e);
		return result;
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		// Evaluating as a segment and filtering through the interface give the same result.
		return evaluate(input, ctx);
	}
}
