/*
 * Lists every element of one type, ignoring what was reached before, and wraps each in a result
 * segment. The type comes from the optional parameter or, without one, from the base type;
 * validation refuses a missing type or a base type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * All elements of a type, whatever was reached before: of the type given as parameter, else of
 * the base type.
 */
public class AllElementsFunction extends Function {

	public AllElementsFunction(String name) {
		super(name);
	}

	@Override
	protected int getMaxParameters() {
		return 1;
	}

	@Override
	public TypeDefinition getSegmentType() {
		// Without a parameter the base type is used; a null parameter gives no type, which
		// checkErrors then refuses.
		if (operands.isEmpty())
			return baseTd;
		return operands.get(0) != null ? operands.get(0).getResultingType() : null;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		super.checkErrors(ctx);
		if (getSegmentType() == null || getSegmentType().isBaseType())
			throw new ValidationFailedException(EvaluationMessage.WrongParameters);
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		List<IElement> result = new ArrayList<>();
		// The input is ignored: with three input elements and five elements of the type, the
		// result holds five segments, each without parent and typed through this operand.
		for (TypedElement te : ctx.validationCtx.getTypeManager(getSegmentType()).getElements())
			result.add(new EvaluationResultSegment(null, this, te));
		return result;
	}
}
