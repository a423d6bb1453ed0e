package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.Objects;

/**
 * Common view of a model value or a model object: its raw value, its text, number and truth
 * value, its type, and whether it is the default value of its type.
 */
public interface IElement extends Comparable<IElement> {

	Object getValue();

	TypeDefinition getType();

	boolean isDefault();

	default String getStringValue() {
		return Objects.toString(getValue(), "");
	}

	/**
	 * @return The number held, null if the element holds none.
	 */
	default Number getNumberValue() {
		return getValue() instanceof Number ? (Number) getValue() : null;
	}

	default boolean getBooleanValue() {
		return Boolean.TRUE.equals(getValue());
	}

	/**
	 * Values of one kind compare as such (numbers by their size), anything else by the texts.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	default int compareTo(IElement o) {
		Object a = getValue();
		Object b = o.getValue();
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return getStringValue().compareTo(o.getStringValue());
	}
}
