package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Syntactical analysis of a rule: builds the {@link RuleChain} of the partitions the
 * {@link Lexer} finds, marks syntax errors on the partitions and lets the {@link Analyzer} check
 * the chain against the metamodel of the {@link ValidationContext}.
 * 
 * <pre>
 * chain   := element { operator element }
 * element := [ "!" | "-" | "+" ] primary [ "[" chain "]" ] [ "." segment ]
 *          | "[" chain "]" [ "." segment ]
 * segment := (NAME | FUNCTION chain ")" | "(" chain ")") [ "[" chain "]" ] [ "." segment ]
 * primary := NAME | TEXT | NUMBER | DECIMAL | "true" | "false" | FUNCTION chain ")" | "(" chain ")"
 * </pre>
 */
public class Parser {

	public ValidationContext ctx;
	/** Type the rule starts from; <code>null</code> lets the rule start with a type name. */
	public TypeDefinition baseTd;

	private List<RulePartition> tokens;
	private int pos;
	/** Closing brackets expected by the enclosing chains. */
	private final Deque<Tokens> open = new ArrayDeque<>();

	public Parser(ValidationContext ctx) {
		this(ctx, null);
	}

	public Parser(ValidationContext ctx, TypeDefinition baseTd) {
		this.ctx = ctx;
		this.baseTd = baseTd;
	}

	public void setCtx(ValidationContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Parses and analyses the text.
	 * 
	 * @return the analysed rule with its first error
	 */
	public ParsedRule parseAndTest(String text) {
		RuleChain chain = scanAndParse(text);
		return new ParsedRule(getAnalyzed(chain), chain.getError());
	}

	/**
	 * Parses and analyses the text without looking at errors.
	 * 
	 * @return the analysed operand, or <code>null</code>
	 */
	public IOperand parseUnchecked(String text) {
		return getAnalyzed(scanAndParse(text));
	}

	private static IOperand getAnalyzed(RuleChain chain) {
		return chain.operation != null ? chain.operation.getAnalyzed() : null;
	}

	/** A placeholder partition for an empty rule. */
	public static RulePartition getEmptyRulePartition() {
		return new RulePartition(Tokens.NAME, "", null, 0);
	}

	/**
	 * Scans, parses and analyses the text. Spaces and line breaks are linked to the partition in
	 * front of them; those at the start belong to {@link RuleChain#leading} of the result.
	 * 
	 * @return the chain of the whole text
	 */
	public synchronized RuleChain scanAndParse(String text) {
		RuleChain root = new RuleChain();
		tokens = new ArrayList<>();
		RulePartition previous = null;
		for (RulePartition p : new Lexer().scan(text)) {
			if (p.token == Tokens.WS || p.token == Tokens.NL) {
				if (previous != null)
					previous.setSpace(p);
				else
					root.leading.add(p);
			} else
				tokens.add(p);
			previous = p;
		}
		pos = 0;
		open.clear();
		parseChain(root, null);
		Prioritizer.createPriorityTrees(root);
		if (root.operation != null)
			root.operation.baseType = baseTd;
		Analyzer.analyze(root, ctx, baseTd);
		return root;
	}

	/**
	 * Parses elements and operators up to the closing bracket of this chain or of an enclosing one.
	 * Tokens out of place are marked and kept in the chain.
	 */
	private void parseChain(RuleChain chain, RuleElement parent) {
		RuleOperator operator = null;
		List<RulePartition> misplaced = new ArrayList<>();
		while (true) {
			RulePartition p = peek();
			// an element is expected
			if (p == null || isClosing(p.token) && open.contains(p.token)) {
				RuleElement last = chain.entries.isEmpty() ? null : chain.entries.get(chain.entries.size() - 1);
				if (operator != null) {
					error(operator.partition, ValidationError.MISSING_OPERAND);
					last.trailing.add(operator.partition);
				}
				(last != null ? last.trailing : chain.leading).addAll(misplaced);
				return;
			}
			RuleElement element = startsElement() ? parseElement(operator, parent) : null;
			if (element == null) {
				pos++;
				error(p, isClosing(p.token) ? ValidationError.UNMATCHED_BRACKET : ValidationError.UNEXPECTED_TOKEN);
				(operator != null ? misplaced : chain.leading).add(p);
				continue;
			}
			element.leading.addAll(misplaced);
			misplaced.clear();
			chain.entries.add(element);
			operator = null;
			// an operator is expected
			while (operator == null) {
				p = peek();
				if (p == null || isClosing(p.token) && open.contains(p.token))
					return;
				pos++;
				if (isOperator(p.token))
					operator = new RuleOperator(p.token, p);
				else {
					error(p, isClosing(p.token) ? ValidationError.UNMATCHED_BRACKET : ValidationError.UNEXPECTED_TOKEN);
					element.trailing.add(p);
				}
			}
		}
	}

	private RuleElement parseElement(RuleOperator operator, RuleElement parent) {
		RulePartition p = peek();
		RuleElement element;
		if (p.token == Tokens.FILTER_OPEN)
			element = new RuleElement(null, "", operator);
		else {
			RuleOperator unary = null;
			if (isUnary(p.token)) {
				unary = new RuleOperator(p.token, p);
				pos++;
				p = peek();
			}
			pos++;
			element = new RuleElement(p, p.token == Tokens.FUNCTION ? p.text.substring(0, p.text.length() - 1)
					: p.text, operator);
			element.unaryOperator = unary;
			if (p.token == Tokens.FUNCTION || p.token == Tokens.BRACKET_OPEN) {
				element.inBrackets = parseNested(Tokens.BRACKET_CLOSE, parent);
				element.closing = close(Tokens.BRACKET_CLOSE, p);
				if (p.token == Tokens.BRACKET_OPEN && element.inBrackets.entries.isEmpty())
					error(p, ValidationError.MISSING_OPERAND);
			}
		}
		element.parent = parent;
		if (peek() != null && peek().token == Tokens.FILTER_OPEN) {
			element.filterOpen = peek();
			pos++;
			element.inFilter = parseNested(Tokens.FILTER_CLOSE, element);
			element.filterClose = close(Tokens.FILTER_CLOSE, element.filterOpen);
			if (element.inFilter.entries.isEmpty())
				error(element.filterOpen, ValidationError.MISSING_OPERAND);
		}
		if (peek() != null && peek().token == Tokens.DOT) {
			element.dot = peek();
			pos++;
			p = peek();
			if (p != null && (p.token == Tokens.NAME || p.token == Tokens.FUNCTION || p.token == Tokens.BRACKET_OPEN)) {
				element.nextSegment = new RuleChain();
				element.nextSegment.entries.add(parseElement(null, element));
			} else
				error(element.dot, ValidationError.MISSING_OPERAND);
		}
		return element;
	}

	private RuleChain parseNested(Tokens closing, RuleElement parent) {
		RuleChain chain = new RuleChain();
		open.push(closing);
		parseChain(chain, parent);
		open.pop();
		return chain;
	}

	/** Takes the expected closing bracket, or marks the opening one. */
	private RulePartition close(Tokens closing, RulePartition opening) {
		RulePartition p = peek();
		if (p != null && p.token == closing) {
			pos++;
			return p;
		}
		error(opening, ValidationError.MISSING_BRACKET);
		return null;
	}

	private boolean startsElement() {
		RulePartition p = peek();
		if (isUnary(p.token) && pos + 1 < tokens.size())
			p = tokens.get(pos + 1);
		return p.token.isOperand() || p.token == Tokens.FUNCTION || p.token == Tokens.BRACKET_OPEN
				|| p.token == Tokens.FILTER_OPEN && !isUnary(peek().token);
	}

	private RulePartition peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private static void error(RulePartition p, II18nMsg error) {
		if (p.error == null)
			p.error = error;
	}

	private static boolean isClosing(Object token) {
		return token == Tokens.BRACKET_CLOSE || token == Tokens.FILTER_CLOSE;
	}

	private static boolean isUnary(Object token) {
		return token == Tokens.NOT || token == Tokens.MINUS || token == Tokens.PLUS;
	}

	private static boolean isOperator(Object token) {
		return token == Tokens.COMMA || token == Tokens.OR || token == Tokens.RANGE || token == Tokens.PLUS
				|| token == Tokens.MINUS || Tokens.equations.contains(token);
	}
}
