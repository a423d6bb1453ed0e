package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * An operand combining other operands, e.g. an operation or the parameters of a function. The
 * operator in front of each operand is kept with it.
 */
public abstract class MultiOperand extends AbstractOperand {

	public final List<IOperand> operands = new ArrayList<>();

	/** The operator in front of each operand added by {@link #addOperand}, null for none. */
	protected final List<ITokens> operators = new ArrayList<>();

	public void addOperand(IOperand operand, RuleOperator operator) {
		operands.add(operand);
		operators.add(operator != null ? operator.token : null);
	}

	/**
	 * The operator in front of the operand at the given position.
	 */
	protected ITokens getOperator(int index) {
		return index < operators.size() ? operators.get(index) : null;
	}

	/**
	 * Checks an operand at the time it is added; a missing operand is an error.
	 */
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null)
			throw new ValidationFailedException(EvaluationMessage.WrongOperandType);
	}

	/**
	 * The operand the parameter at the given position is analysed below.
	 */
	public IOperand getParameterParent(int index) {
		return this;
	}

	@Override
	public boolean isMultiCascaded() {
		return operands.size() > 1 || super.isMultiCascaded();
	}

	@Override
	public boolean isValid() {
		for (IOperand operand : operands)
			if (operand == null || !operand.isValid())
				return false;
		return super.isValid();
	}

	/**
	 * How strongly the operator of this operation binds; operations of a weaker or equal binding
	 * are put in brackets when they are an operand.
	 */
	protected int getBinding() {
		return 0;
	}

	/**
	 * The values of an operand for the given input.
	 */
	protected List<IElement> values(int index, List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		IOperand operand = operands.get(index);
		return operand != null ? operand.evaluatePath(input, ctx) : List.of();
	}

	protected String separator(ITokens operator) {
		return operator == null || ",".equals(operator.getText()) ? ", " : " " + operator.getText() + " ";
	}

	protected String toString(IOperand operand) {
		String text = String.valueOf(operand);
		return operand instanceof MultiOperand && !(operand instanceof Function)
				&& ((MultiOperand) operand).getBinding() <= getBinding() ? "(" + text + ")" : text;
	}

	/**
	 * The operands joined by their operators; in brackets if a unary operator, filter or next
	 * segment refers to the whole operation.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < operands.size(); i++) {
			ITokens operator = getOperator(i);
			if (i > 0)
				sb.append(separator(operator));
			sb.append(toString(operands.get(i)));
		}
		return negating || filter != null || next != null ? prefix() + "(" + sb + ")" + suffix() : sb.toString();
	}
}
