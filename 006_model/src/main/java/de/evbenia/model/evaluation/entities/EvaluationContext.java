package de.evbenia.model.evaluation.entities;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime context of an evaluation: the validation context, the element of the current line
 * and the values of the variables evaluated for it. Values of global variables are kept in the
 * context whose validation context holds the variable.
 */
public class EvaluationContext {

	public final EvaluationContext parent;

	public final ValidationContext validationCtx;

	/** The base element of the line this context belongs to, if any. */
	public EvaluationResultSegment element;

	private final Map<VariableDefinition, List<IElement>> values = new ConcurrentHashMap<>();

	public EvaluationContext(EvaluationContext parent, ValidationContext validationCtx) {
		this.parent = parent;
		this.validationCtx = validationCtx;
	}

	/**
	 * Drops the cached values of the variables, so they are evaluated again.
	 */
	public void clearVariableValues(Set<VariableDefinition> vars) {
		values.keySet().removeAll(vars);
	}

	/**
	 * The value of a variable: of a global one for the whole context, of one with base type for
	 * the given element. Values for the line's element are cached.
	 */
	public List<IElement> getVariableValues(VariableDefinition var, IElement start) throws EvaluationException {
		EvaluationContext owner = null;
		if (start == null) {
			for (EvaluationContext c = this; c != null && owner == null; c = c.parent)
				if (c.validationCtx != null && c.validationCtx.variables.contains(var))
					owner = c;
			if (owner == null)
				owner = this;
		} else if (element != null && element.getElement() != null
				&& element.getElement() == EvaluationResultSegment.typedElementOf(start)) {
			owner = this;
		}
		if (owner == null)
			return Evaluator.evaluateElement(start, var.getCorrectPath(), this);
		List<IElement> cached = owner.values.get(var);
		if (cached == null) {
			cached = Evaluator.evaluateElement(start, var.getCorrectPath(), owner);
			owner.values.put(var, cached);
		}
		return cached;
	}
}
