package de.evbenia.model.elements.entities;

import java.util.Objects;

/**
 * Base of the base-type values: an unchangeable value, equal to another of the same class and
 * value.
 */
abstract class PrimitiveElement implements IPrimitiveElement {

	protected final Object value;

	PrimitiveElement(Object value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && Objects.equals(value, ((PrimitiveElement) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return getStringValue();
	}
}
