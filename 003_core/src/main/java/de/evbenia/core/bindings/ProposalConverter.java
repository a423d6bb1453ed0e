package de.evbenia.core.bindings;

import java.util.Objects;
import java.util.function.Function;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;

/**
 * The text of a property edited with proposals. A value chosen in the editor is either a
 * proposal or typed text, which the creator turns into a value.
 */
public class ProposalConverter<T> extends StringBinding {

	private final Property<T> prop;
	private final Function<String, T> creator;
	private final Function<T, ?> formatter;
	private T selected;

	public ProposalConverter(Property<T> prop, Function<String, T> creator, Function<T, ?> formatter) {
		this.prop = prop;
		this.creator = creator;
		this.formatter = formatter;
		bind(prop);
	}

	@Override
	protected String computeValue() {
		T value = prop.getValue();
		return Objects.toString(formatter != null ? formatter.apply(value) : value, "");
	}

	public T getElement() {
		return prop.getValue();
	}

	public void setElement(T value) {
		prop.setValue(value);
	}

	/**
	 * Takes the value from the editor: a text is given to the creator, anything else is taken
	 * as the value.
	 */
	@SuppressWarnings("unchecked")
	public void valueSelected(Object value) {
		selected = value instanceof String text && creator != null ? creator.apply(text) : (T) value;
	}

	/**
	 * The value resulting from the last {@link #valueSelected(Object)}.
	 */
	public T getSelected() {
		return selected;
	}

}
