package de.evbenia.core.bindings;

import de.evbenia.core.logging.II18nMsg;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;

/**
 * The text of a property that takes one of a fixed list of values: the label of the value (by
 * its position in the list) or the formatted value.
 */
public class FixValueConverter<T> extends StringBinding {

	private final Property<T> prop;
	private final List<T> values;
	private final Function<T, ?> formatter;
	private final II18nMsg[] labels;

	public FixValueConverter(Property<T> prop, List<T> values, Function<T, ?> formatter) {
		this(prop, values, formatter, null);
	}

	public FixValueConverter(Property<T> prop, List<T> values, II18nMsg[] labels) {
		this(prop, values, null, labels);
		for (II18nMsg label : labels)
			bind(label.text());
	}

	private FixValueConverter(Property<T> prop, List<T> values, Function<T, ?> formatter, II18nMsg[] labels) {
		this.prop = prop;
		this.values = values;
		this.formatter = formatter;
		this.labels = labels;
		bind(prop);
	}

	@Override
	protected String computeValue() {
		T value = prop.getValue();
		if (labels == null)
			return Objects.toString(formatter.apply(value), "");
		// without values, a Number is the index of its label, and false and true are 0 and 1
		int index = values != null ? values.indexOf(value)
				: value instanceof Number n ? n.intValue() : value instanceof Boolean b ? (b ? 1 : 0) : -1;
		return index >= 0 && index < labels.length ? labels[index].text().get() : Objects.toString(value, "");
	}

	public T getElement() {
		return prop.getValue();
	}

	public void setElement(T value) {
		prop.setValue(value);
	}

}
