package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Operands separated by commas, or the content of round brackets: all values of all operands.
 */
public class OperandsList extends MultiOperand {

	/**
	 * The type all operands share, else null.
	 */
	@Override
	public TypeDefinition getSegmentType() {
		TypeDefinition td = null;
		boolean first = true;
		for (IOperand operand : operands) {
			TypeDefinition td1 = operand != null ? operand.getResultingType() : null;
			if (!first && td1 != td)
				return null;
			td = td1;
			first = false;
		}
		return td;
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		List<IElement> result = new ArrayList<>();
		for (int i = 0; i < operands.size(); i++)
			result.addAll(values(i, input, ctx));
		return result;
	}
}
