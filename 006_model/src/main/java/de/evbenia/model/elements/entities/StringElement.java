package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * A text value; null is kept as the empty text, the default.
 */
public class StringElement extends PrimitiveElement {

	public StringElement(String s) {
		super(s != null ? s : "");
	}

	@Override
	public String getStringValue() {
		return (String) value;
	}

	/**
	 * @return The number the text reads as, null if it is none.
	 */
	@Override
	public Number getNumberValue() {
		try {
			return DecimalElement.parseNumber(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean getBooleanValue() {
		return Boolean.parseBoolean(getStringValue().trim());
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getStringType();
	}

	@Override
	public boolean isDefault() {
		return getStringValue().isEmpty();
	}
}
