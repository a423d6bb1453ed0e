/*
 * Stands for the literal true or false. It gives one boolean element whatever the input is, and
 * keeps any negation, filter or next segment in its rule text.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.List;

/**
 * The literal true or false.
 */
public class BooleanOperand extends AbstractOperand {

	private final boolean value;

	public BooleanOperand(String text) {
		// parseBoolean is true only for "true" in any case, so every other text becomes false.
		value = Boolean.parseBoolean(text.trim());
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getBooleanType();
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		// The input is ignored, so the literal gives one element however many elements were
		// reached.
		return List.of(new BooleanElement(value));
	}

	@Override
	public String toString() {
		return prefix() + value + suffix();
	}
}
