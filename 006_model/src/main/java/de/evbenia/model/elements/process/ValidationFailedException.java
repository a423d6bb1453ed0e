package de.evbenia.model.elements.process;

import de.evbenia.core.logging.II18nMsg;

/**
 * A rule element that does not pass the validation against the metamodel.
 */
public class ValidationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The problem replaces errors that the entries of the rule carry already.
	 */
	public boolean overrule;

	private final II18nMsg problem;

	public ValidationFailedException(II18nMsg problem) {
		super(problem.getKey());
		this.problem = problem;
	}

	public II18nMsg getProblem() {
		return problem;
	}
}
