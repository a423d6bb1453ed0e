package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.IActionHandler;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;

/**
 * Base class for actions working on the path of a parsed rule.
 */
public abstract class EvaluationAction implements IActionHandler {

	/**
	 * Created lazily, either by setContext or by getParser.
	 */
	private Parser parser;
	private String rule="";
	private ParsedRule parsed;
	
	/* (non-Javadoc)
	 * @see de.evbenia.core.actions.IActionHandler#getActionDescription()
	 */
	@Override
	public String getActionDescription() {
		return "";
	}

	/**
	 * Sets the base type of the parser and a rule as String. 
	 * @param baseType		type that is to be changed
	 * @param rule			rule for modification
	 */
	public void setRule(TypeDefinition baseType, String rule) {
		this.getParser().baseTd=baseType;
		setRule(rule);
	}
	/**
	 * Sets a new rule; a changed rule discards the previously parsed result.
	 * 
	 * @param rule
	 */
	public void setRule(String rule) {
		// this.rule is never null because of the normalization below. A null rule therefore always
		// counts as a change, clears the parse and is stored as "".
		if (!this.rule.equals(rule)) {
			this.rule = rule;
			parsed = null;
		}
		if (rule==null) {
			this.rule="";
		}
	}
	/**
	 * Sets the ValidationContext to the underlying parser or resets it, if necessary.
	 * @param ctx
	 */
	protected void setContext(ValidationContext ctx) {
		// Contexts are compared by identity; any different instance forces a reparse.
		if (parser==null) {
			parser = new Parser(ctx);
		}
		else if (parser.ctx!=ctx) {
			parser.setCtx(ctx);
			parsed=null;
		}
	}
	/**
	 * Getter for the underlying parser.
	 * @return de.evbenia.model.ruleparsing.process.Parser
	 */
	private Parser getParser() {
		// A parser created here has no context, so getPath will not parse until setContext
		// supplies one.
		if (parser==null) {
			parser = new Parser(null);
		}
		return parser;
	}
	/**
	 * Parses and tests a given rule and returns the calculated correct path.
	 * @return IOperand
	 */
	public IOperand getPath() throws EvaluationException {
		// Parses at most once per rule and context. Without a context, parsed stays null and the
		// exception below follows.
		if (parsed == null && parser!=null && parser.ctx!=null) {
			synchronized(parser) {
				parsed = parser.parseAndTest(rule);
			}
		}
		// A rule with errors throws on every call, since the failed parse stays cached.
		if (parsed==null || parsed.hasErrors()) {
			throw new EvaluationException(EvaluationMessage.WrongPath);
		}
		return parsed.getCorrectPath();
	}
	
	/**
	 * Never throws: a rule that cannot be resolved is shown as raw text with an error note.
	 */
	protected String getRuleText() {
		IOperand path=null;
		try {
			path = getPath();
		} catch (EvaluationException e) {
			// path stays null: the raw rule text is shown instead
		}
		return path!=null 
				? path.toString()
				: new StringBuilder(rule).append(" (but has errors!)").toString();
				
	}
	/**
	 * Adapts the given element to an EvaluationResultSegment: a segment is returned as is,
	 * a TypedElement is wrapped in a new EvaluationResultSegment which merely references it.
	 * @param parent		any element representing the first node in a tree-branch
	 * @return an EvaluationResultSegment, or null for other elements
	 */
	protected EvaluationResultSegment getEvaluationResult(IElement parent) {
		// Any other element type, including null, gives null.
		return parent instanceof EvaluationResultSegment ?
													(EvaluationResultSegment)parent 
							:	parent instanceof TypedElement ?
														new EvaluationResultSegment((TypedElement)parent)
										: null;
	}
}
