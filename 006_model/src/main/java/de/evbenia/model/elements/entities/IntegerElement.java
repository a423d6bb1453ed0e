/*
 * Holds an int and reads as true unless it is 0. 0 is its default. Its number value is the boxed
 * Integer, through the IElement default.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * A whole number; 0 is the default.
 */
public class IntegerElement extends PrimitiveElement {

	public IntegerElement(int i) {
		super(i);
	}

	@Override
	public boolean getBooleanValue() {
		return (int) value != 0;
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getIntegerType();
	}

	@Override
	public boolean isDefault() {
		return (int) value == 0;
	}
}
