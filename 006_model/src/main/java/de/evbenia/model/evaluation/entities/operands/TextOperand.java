package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A text literal. Inside the quotes, a quote is escaped by a backslash, and '|' separates
 * alternatives: "open|new" stands for both texts.
 */
public class TextOperand extends AbstractOperand {

	/** The literal as written between the quotes. */
	private final String literal;

	/**
	 * @param text
	 *            the literal, with or without its enclosing quotes
	 */
	public TextOperand(String text) {
		if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") && !text.endsWith("\\\""))
			text = text.substring(1, text.length() - 1);
		else if (text.startsWith("\""))
			text = text.substring(1);
		literal = text;
	}

	/** The alternatives of the literal with escapes removed. */
	public List<String> getTexts() {
		List<String> texts = new ArrayList<>();
		for (String part : literal.split("\\|", -1))
			texts.add(part.replace("\\\"", "\""));
		return texts;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getStringType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		List<IElement> result = new ArrayList<>();
		for (String text : getTexts())
			result.add(new StringElement(text));
		return result;
	}

	@Override
	public String toString() {
		return "\"" + literal + "\"" + suffix();
	}
}
