package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.II18nMsg;

/**
 * A rule cannot be evaluated, or its result cannot be written to the model.
 */
public class EvaluationException extends CompositeProblemException {

	private static final long serialVersionUID = 1L;

	public EvaluationException(II18nMsg key) {
		super(key);
	}
}
