package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.II18nMsg;

/**
 * The answer whether a rule's values may be edited; the error tells why not.
 */
public class EditabilityCheckResult {

	public final II18nMsg error;

	/** The parameter of the error message. */
	public final Object param;

	public EditabilityCheckResult(II18nMsg error, Object param) {
		this.error = error;
		this.param = param;
	}

	public boolean isEditable() {
		return error == null;
	}
}
