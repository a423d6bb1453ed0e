package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;

/**
 * Turns evaluation results into text by a pattern and reads input text back.
 * 
 * @param <F>
 *            the formatter's own type, as given by {@link #getCopy()}
 * @param <V>
 *            the type of the values read by {@link #parse(String)}
 */
public interface IEvalResultFormatter<F extends IEvalResultFormatter<F, V>, V> {

	/** A copy with the same pattern. */
	F getCopy();

	/** The formatter whose pattern applies while this one has none of its own. */
	void setParent(IEvalResultFormatter<?, ?> parent);

	/** The pattern as stored; empty for the default pattern. */
	String getPattern();

	void setPattern(String pattern);

	boolean isDefaultPattern();

	/** The pattern as shown for editing. */
	String getVisiblePattern();

	/** Sets the pattern as edited by the user. */
	void editPattern(String pattern);

	/** Listens to changes of the pattern and its settings. */
	void addListener(InvalidationListener listener);

	void removeListener(InvalidationListener listener);

	/** Whether the pattern may be edited; null if always. */
	BooleanExpression enablement();

	String format(IElement element);

	String format(Object value);

	V parse(String text);
}
