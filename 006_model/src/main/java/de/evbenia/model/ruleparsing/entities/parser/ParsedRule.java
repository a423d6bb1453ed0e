package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * Result of parsing a rule: the analysed operand and the first error found.
 */
public class ParsedRule {

	/** The analysed operand, also when the rule has errors. */
	public IOperand path;
	private final II18nMsg error;

	public ParsedRule(IOperand path) {
		this(path, null);
	}

	public ParsedRule(IOperand path, II18nMsg error) {
		this.path = path;
		this.error = error;
	}

	/** The path if the rule has no errors, else <code>null</code>. */
	public IOperand getCorrectPath() {
		return hasErrors() ? null : path;
	}

	public boolean hasErrors() {
		return error != null;
	}

	public TypeDefinition getBaseType() {
		IOperand p = getCorrectPath();
		return p != null ? p.getBaseType() : null;
	}

	public TypeDefinition getResultingType() {
		IOperand p = getCorrectPath();
		return p != null ? p.getResultingType() : null;
	}

	public PropertyDefinition getResultingPropDef() {
		IOperand p = getCorrectPath();
		return p != null ? p.getResultingPropDef() : null;
	}

	public boolean isNumericRule() {
		IOperand p = getCorrectPath();
		return p != null && p.isNumericType();
	}

	public boolean isDateRule() {
		IOperand p = getCorrectPath();
		return p != null && p.isDateType();
	}
}
