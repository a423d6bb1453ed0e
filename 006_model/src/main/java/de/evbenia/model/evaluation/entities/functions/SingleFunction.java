/*
 * Keeps only the first element of its input and drops the rest, and takes no parameters.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;

import java.util.List;

/**
 * Passes on only the first of the elements it gets.
 */
public class SingleFunction extends AbstractPushThroughFunction {

	public SingleFunction(String name) {
		super(name);
	}

	@Override
	protected int getMaxParameters() {
		return 0;
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) {
		// An empty input is returned as it is, so the result is empty rather than a list holding a
		// missing element.
		return input.isEmpty() ? input : List.of(input.get(0));
	}
}
