package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Errors of the syntactical and the semantic analysis of a rule.
 */
public enum ValidationError implements II18nMsg {

	NOT_ALLOWED_FILTER,
	NOT_ALLOWED_NEXT_SEGMENT,
	NOT_ALLOWED_UNARY_OPERATOR,
	NOT_VALID_ELEMENT_NAME,
	NOT_VALID_FILTER,
	NOT_VALID_FILTER_TYPE,
	NOT_VALID_FUNCTION,
	/** An opening bracket without its closing bracket. */
	MISSING_BRACKET,
	/** A closing bracket without its opening bracket. */
	UNMATCHED_BRACKET,
	/** A text without its closing quote. */
	UNCLOSED_TEXT,
	/** A token where none of its kind may stand. */
	UNEXPECTED_TOKEN,
	/** An operator or bracket lacking its operand. */
	MISSING_OPERAND;

	private StringProperty text;

	@Override
	public String getKey() {
		return "ValidationError." + name();
	}

	@Override
	public final StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
