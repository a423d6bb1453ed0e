package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Messages of the evaluation and of the operand checks.
 */
public enum EvaluationMessage implements II18nMsg {

	WrongPath,
	CannotEdit,
	FixValueCannotBeCleared,
	FixValueIndexOutOfRange,
	FixValueNotAMember,
	/** An operand of an operation has a type the operation cannot handle. */
	WrongOperandType,
	/** A function got parameters it cannot handle. */
	WrongParameters,
	/** A parametric function names no existing filter category. */
	UnknownFilterCategory,
	/** Asks whether to go on although nothing is chosen in a filter category. */
	NoFilterValues,
	/** The rule is no path of relations and properties. */
	NotAPropertyPath,
	/** The rule passes a to-many relation before its end. */
	ToManyPath;

	private StringProperty text;

	@Override
	public String getKey() {
		return "EvaluationMessage." + name();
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
