package de.evbenia.model.evaluation.actions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * What an evaluation action works on: the elements, their evaluation context and the environment.
 * Actions may replace the elements by their result.
 */
public class EvaluationActionContext {

	public final EvaluationContext ctx;

	private final Environment env;

	private List<IElement> elements;

	public EvaluationActionContext(Environment env, EvaluationContext ctx, List<IElement> elements) {
		this.env = env;
		this.ctx = ctx;
		this.elements = new ArrayList<>(elements);
	}

	public List<IElement> getElements() {
		return elements;
	}

	public void setElements(List<IElement> elements) {
		this.elements = elements;
	}

	public IElement getFirstElement() {
		return elements.isEmpty() ? null : elements.get(0);
	}

	public Environment getEnv() {
		return env;
	}
}
