/*
 * Evaluates to one boolean telling whether anything is chosen in the filter category named by the
 * parameter. The category is looked up in initialize, and checkErrors refuses the rule when none
 * is found, so evaluation relies on both having run first.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.List;

/**
 * condition("category"): true if values are chosen in the filter category.
 */
public class ConditionFunction extends AbstractBooleanFunction {

	private FilterCategory category;

	public ConditionFunction(String name) {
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
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		// The input is ignored, so the result is always one element: an empty selection gives
		// false, any chosen value gives true.
		return List.of(new BooleanElement(!category.selection.isEmpty()));
	}
}
