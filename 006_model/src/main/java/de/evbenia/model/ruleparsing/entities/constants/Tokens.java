package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;

import java.util.List;

/**
 * The tokens of the navigation-rule language, each with the text it is written with.
 */
public enum Tokens implements ITokens {

	TEXT("\"\"", true),
	BRACKET_OPEN("("),
	BRACKET_CLOSE(")"),
	/** A function name together with its opening bracket, e.g. "single(". */
	FUNCTION("("),
	NAME("", true),
	FILTER_OPEN("["),
	FILTER_CLOSE("]"),
	NOT("!"),
	RANGE(".."),
	DOT("."),
	WS(" "),
	NL("\n"),
	PLUS("+"),
	MINUS("-"),
	NUMBER("", true),
	DECIMAL("", true),
	COMMA(","),
	OR("|"),
	TRUE("true", true),
	FALSE("false", true),
	NOT_EQUALS("!="),
	EQUALS("="),
	LT("<"),
	GT(">"),
	CONTAINS("contains");

	/** Comparisons of texts. */
	public static final List<Tokens> equations = List.of(EQUALS, NOT_EQUALS, CONTAINS, GT, LT);
	/** Comparisons of numbers. */
	public static final List<Tokens> numericEquations = List.of(EQUALS, NOT_EQUALS, GT, LT);
	/** Operators joining booleans. */
	public static final List<Tokens> booleanOperators = List.of(OR);
	/** Operators joining numbers, besides {@link #PLUS} that joins texts too. */
	public static final List<Tokens> numericOperators = List.of(MINUS);
	/** All operators that are neither comparisons nor separators. */
	public static final List<Tokens> allOperators = List.of(PLUS, MINUS, OR);
	/** Tokens that come in pairs. */
	public static final List<Tokens> surrounding = List.of(BRACKET_OPEN, BRACKET_CLOSE, FILTER_OPEN,
			FILTER_CLOSE);

	private final String text;
	private final boolean operand;

	private Tokens(String text) {
		this(text, false);
	}

	private Tokens(String text, boolean operand) {
		this.text = text;
		this.operand = operand;
	}

	@Override
	public boolean isOperand() {
		return operand;
	}

	@Override
	public String getText() {
		return text;
	}

	/**
	 * Creates the operand of a name, a literal or a function (given by its name).
	 */
	@Override
	public IOperand createOperand(String name) {
		switch (this) {
		case NAME:
			return new NavigationSegment(name);
		case TEXT:
			return new TextOperand(name);
		case NUMBER:
		case DECIMAL:
			return new NumberOperand(name);
		case TRUE:
		case FALSE:
			return new BooleanOperand(name);
		case FUNCTION:
			return Function.create(name);
		default:
			return null;
		}
	}

	/**
	 * Removes every character that would start a token other than a name, a number or a space.
	 * 
	 * @param s
	 *            text to clean
	 * @return text of letters, digits, '_', '#' and spaces
	 */
	public static String removeSpecialChars(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			if (Character.isLetterOrDigit(c) || c == '_' || c == '#' || Character.isWhitespace(c))
				sb.append(c);
		return sb.toString();
	}

	@Override
	public String toString() {
		return name().toLowerCase().replace('_', '-') + "-partition";
	}
}
