/*
 * Evaluates a chain of comparisons between neighbouring operands into one boolean element,
 * stopping at the first pair that fails. Each pair tests every left value against every right
 * value and holds on the first match, while '!=' is the negation of "some pair is equal". A range
 * operand on the right of '=' or '!=' is tested by membership instead. The static equal and
 * compare try numbers first, then dates for compare, then text.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.Date;
import java.util.List;

/**
 * A comparison (=, !=, <, >, contains). Both sides may give several values: '=' holds if any two
 * values are equal, '!=' if none are; a range on the right side holds for values within it. A
 * chain a = b = c holds if each neighbouring pair does.
 */
public class EquationOperation extends MultiOperand {

	@Override
	protected int getBinding() {
		return 2;
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		// With fewer than two operands there is no pair to compare.
		if (operands.size() < 2)
			throw new ValidationFailedException(EvaluationMessage.WrongOperandType);
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getBooleanType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		boolean result = true;
		// Each inner operand is evaluated twice, once as the right side of one pair and once as
		// the left side of the next.
		for (int i = 1; i < operands.size() && result; i++)
			result = compare(i, input, ctx);
		return List.of(new BooleanElement(result));
	}

	private boolean compare(int index, List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		ITokens operator = getOperator(index);
		List<IElement> left = values(index - 1, input, ctx);
		// '!=' reuses the equality test and flips the outcome, so "a != b" is true only if no left
		// value equals any right value.
		boolean negate = operator == Tokens.NOT_EQUALS;
		// Membership covers values between the bounds, which matter for decimal ranges whose
		// evaluated values are only the two bounds. A left value that reads as no number gives
		// null and never matches.
		if (operands.get(index) instanceof RangeOperation && (negate || operator == Tokens.EQUALS)) {
			RangeOperation range = (RangeOperation) operands.get(index);
			for (IElement l : left)
				if (range.includes(number(l), input, ctx))
					return !negate;
			return negate;
		}
		List<IElement> right = values(index, input, ctx);
		for (IElement l : left) {
			for (IElement r : right) {
				// Contains ignores case, so "Hello" contains "ELL". Any other operator falls back
				// to equality.
				boolean holds = operator == Tokens.CONTAINS
						? l.getStringValue().toLowerCase().contains(r.getStringValue().toLowerCase())
						: operator == Tokens.LT ? compare(l, r) < 0
								: operator == Tokens.GT ? compare(l, r) > 0 : equal(l, r);
				if (holds)
					return !negate;
			}
		}
		return negate;
	}

	/**
	 * Numbers are compared by value, also against texts that read as numbers; typed elements by
	 * identity, anything else by its text.
	 */
	public static boolean equal(IElement a, IElement b) {
		a = unwrap(a);
		b = unwrap(b);
		if (a == null || b == null || a instanceof TypedElement || b instanceof TypedElement)
			return a == b;
		if (isNumeric(a.getType()) || isNumeric(b.getType())) {
			Number n1 = number(a);
			Number n2 = number(b);
			// An integer 5 and the text "5.0" both give 5.0 and are equal. Text that reads as no
			// number gives null, so the test is false.
			return n1 != null && n2 != null && n1.doubleValue() == n2.doubleValue();
		}
		return a.getStringValue().equals(b.getStringValue());
	}

	public static int compare(IElement a, IElement b) {
		a = unwrap(a);
		b = unwrap(b);
		if (isNumeric(a.getType()) || isNumeric(b.getType())) {
			Number n1 = number(a);
			Number n2 = number(b);
			if (n1 != null && n2 != null)
				return Double.compare(n1.doubleValue(), n2.doubleValue());
		}
		// Reached when a side is not numeric or does not parse, for example a number against
		// "abc". That case ends in text order.
		if (a.getValue() instanceof Date && b.getValue() instanceof Date)
			return ((Date) a.getValue()).compareTo((Date) b.getValue());
		return a.getStringValue().compareTo(b.getStringValue());
	}

	private static Number number(IElement e) {
		// Numeric elements give their own number, while others are parsed from their text.
		if (e == null || isNumeric(e.getType()))
			return e != null ? e.getNumberValue() : null;
		try {
			return DecimalElement.parseNumber(e.getStringValue());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
