/*
 * Sorts the elements of a segment by a key worked out once per element, and puts elements without
 * a key at the front in both directions.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.process.EvaluationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts the elements it gets, ascending or descending, by the first value of the parameter path
 * of each element, or by the elements themselves. Elements without value come first.
 */
public class SortFunction extends AbstractPushThroughFunction {

	private final boolean descending;

	public SortFunction(String name, boolean descending) {
		super(name);
		this.descending = descending;
	}

	@Override
	protected int getMaxParameters() {
		return 1;
	}

	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		// Identity keys give equal but distinct elements each their own sort key.
		Map<IElement, IElement> keys = new IdentityHashMap<>();
		for (IElement e : input) {
			// Without a parameter the element is its own key; otherwise the parameter path runs on
			// just this element and its first value is the key.
			List<IElement> values = operands.isEmpty() ? List.of(e) : values(0, List.of(e), ctx);
			keys.put(e, values.isEmpty() ? null : values.get(0));
		}
		List<IElement> result = new ArrayList<>(input);
		result.sort((a, b) -> {
			IElement ka = keys.get(a);
			IElement kb = keys.get(b);
			if (ka == null || kb == null)
				return descending ? Boolean.compare(ka == null, kb == null) : Boolean.compare(ka != null, kb != null);
			return EquationOperation.compare(ka, kb);
		});
		// List.sort is stable, so reversing also reverses the input order of elements with equal
		// keys.
		if (descending)
			Collections.reverse(result);
		return result;
	}
}
