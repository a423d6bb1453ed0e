/*
 * Extracts from each text of the first parameter the part found by the second parameter's
 * expressions, which are joined into one alternation so any of them may match.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * pattern(text, "regular expression"): the part of each text the expression finds, its first
 * group if it has one; an empty text where it finds nothing.
 */
public class PatternFunction extends Function {

	public PatternFunction(String name) {
		super(name);
	}

	@Override
	protected int getMaxParameters() {
		return 2;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getStringType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		List<String> parts = new ArrayList<>();
		for (IElement e : operands.size() > 1 ? values(1, input, ctx) : List.<IElement>of())
			parts.add(e.getStringValue());
		// Without a second parameter the pattern is empty and finds an empty match at the start,
		// so every text gives an empty result; an invalid expression makes compile throw.
		Pattern pattern = Pattern.compile(String.join("|", parts));
		List<IElement> result = new ArrayList<>();
		for (IElement e : values(0, input, ctx)) {
			Matcher m = pattern.matcher(e.getStringValue());
			// Group 1 is counted across all alternatives: with expressions a(b) and c, the text xc
			// matches c, group 1 is null and the result is empty.
			result.add(new StringElement(!m.find() ? "" : m.groupCount() > 0 ? Objects.toString(m.group(1), "") : m.group()));
		}
		return result;
	}
}
