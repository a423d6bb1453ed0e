/*
 * Stands for a number literal typed by its text: a literal with a point is a decimal, anything
 * else an integer. It yields one element whatever the input is.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.List;

/**
 * An integer or decimal literal; a literal with a decimal point is a decimal.
 */
public class NumberOperand extends AbstractOperand {

	private final String text;

	private final boolean decimal;

	public NumberOperand(String text) {
		this.text = text.trim();
		// Only the presence of a point matters, so "2." is a decimal and "1e3" is parsed as an
		// integer.
		this.decimal = this.text.contains(".");
	}

	public int getIntValue() {
		// Decimals are cast toward zero, so "2.7" gives 2 and "-2.7" gives -2. Integer text that
		// does not parse throws NumberFormatException.
		return decimal ? (int) Double.parseDouble(text) : Integer.parseInt(text);
	}

	@Override
	public TypeDefinition getSegmentType() {
		return decimal ? BaseTypeFactory.getDecimalType() : BaseTypeFactory.getIntegerType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		// Decimal values come straight from parseDouble, not through getIntValue, so they keep
		// their fraction.
		return List.of(decimal ? new DecimalElement(Double.parseDouble(text)) : new IntegerElement(getIntValue()));
	}

	@Override
	public String toString() {
		// The trimmed text is kept as written, so "1.50" stays "1.50" in the rule text.
		return prefix() + text + suffix();
	}
}
