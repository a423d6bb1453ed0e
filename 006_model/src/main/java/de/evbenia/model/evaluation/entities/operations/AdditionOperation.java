/*
 * Adds numbers or joins texts, depending on the operand types. When any operand is not numeric,
 * the operation becomes text joining, and minus is then rejected at check time. Otherwise each
 * operand contributes the sum of all its values with the sign of its operator, and the result type
 * is integer only if every operand is integer.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.List;

/**
 * Sums and differences of numbers; '+' joins texts as soon as one operand is no number. All
 * values of an operand count, so a to-many path adds up its values.
 */
public class AdditionOperation extends AbstractVectorOperation {

	@Override
	protected int getBinding() {
		// Binding 4 means an operand of binding 4 or weaker is put in brackets in the rule text.
		return 4;
	}

	@Override
	protected boolean accepts(TypeDefinition td) {
		// Only booleans are refused; texts, dates and other types are joined as text.
		return td != BaseTypeFactory.getBooleanType();
	}

	private boolean isText() {
		// A missing operand also counts as text, which rules out a numeric result.
		for (IOperand operand : operands)
			if (operand == null || !isNumeric(operand.getResultingType()))
				return true;
		return false;
	}

	/**
	 * Texts cannot be subtracted.
	 */
	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (isText() && operators.contains(Tokens.MINUS))
			throw new ValidationFailedException(EvaluationMessage.WrongOperandType);
	}

	@Override
	public TypeDefinition getSegmentType() {
		return isText() ? BaseTypeFactory.getStringType()
				: allOf(BaseTypeFactory.getIntegerType()) ? BaseTypeFactory.getIntegerType() : BaseTypeFactory.getDecimalType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		if (isText()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < operands.size(); i++)
				sb.append(FormatterFactory.formatText(values(i, input, ctx), FormatterFactory.getFormatter(operands.get(i))));
			return List.of(new StringElement(sb.toString()));
		}
		double sum = 0;
		for (int i = 0; i < operands.size(); i++) {
			double value = 0;
			for (IElement e : values(i, input, ctx))
				value += e.getNumberValue() != null ? e.getNumberValue().doubleValue() : 0;
			// The sign follows the operator stored in front of the operand. For a - b, with a
			// giving 2 and 3 and b giving 4, the sum is 5 - 4 = 1.
			sum += getOperator(i) == Tokens.MINUS ? -value : value;
		}
		// For an integer result the double sum is cast toward zero.
		return List.of(getSegmentType() == BaseTypeFactory.getIntegerType() ? new IntegerElement((int) sum) : new DecimalElement(sum));
	}
}
