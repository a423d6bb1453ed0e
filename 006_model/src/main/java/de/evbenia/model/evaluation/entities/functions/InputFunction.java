/*
 * Turns the values chosen in the filter category named by the parameter into texts. The category
 * is resolved in initialize and must not be null after checkErrors; evaluation reads its selection
 * each time it runs.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * input("category"): the texts of the values chosen in the filter category.
 */
public class InputFunction extends Function {

	private FilterCategory category;

	public InputFunction(String name) {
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
	public TypeDefinition getSegmentType() {
		// The result is text whatever type the chosen values have, as each is converted through
		// its string value.
		return BaseTypeFactory.getStringType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		List<IElement> result = new ArrayList<>();
		// The input is ignored: two chosen values give two text elements in selection order, and
		// no chosen value gives an empty list.
		for (IElement chosen : category.selection)
			result.add(new StringElement(chosen.getStringValue()));
		return result;
	}
}
