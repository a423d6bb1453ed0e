package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * A function "name(parameters)"; its operands are the parameters.
 */
public abstract class Function extends MultiOperand {

	public final String name;

	protected Function(String name) {
		this.name = name;
	}

	/**
	 * Creates the function of a name, as written before its bracket.
	 * 
	 * @param text
	 *            the name, with or without the opening bracket
	 * @return the function, or null for an unknown name
	 */
	public static Function create(String text) {
		String name = text.endsWith("(") ? text.substring(0, text.length() - 1).trim() : text.trim();
		for (Functions f : Functions.values()) {
			if (f.getPartitionText().equalsIgnoreCase(name + "(")) {
				switch (f) {
				case ALL_ELEMENTS:
					return new AllElementsFunction(name);
				case ASCENDING:
					return new SortFunction(name, false);
				case DESCENDING:
					return new SortFunction(name, true);
				case SINGLE:
					return new SingleFunction(name);
				case FILTER:
					return new FilterFunction(name);
				case CONDITION:
					return new ConditionFunction(name);
				case INPUT:
					return new InputFunction(name);
				default:
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The number of parameters this function takes at most.
	 */
	protected abstract int getMaxParameters();

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (operands.size() > getMaxParameters())
			throw new ValidationFailedException(EvaluationMessage.WrongParameters);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(prefix()).append(name).append('(');
		for (IOperand operand : operands) {
			if (sb.charAt(sb.length() - 1) != '(')
				sb.append(", ");
			sb.append(toString(operand));
		}
		return sb.append(')').append(suffix()).toString();
	}
}
