/*
 * Fixes the segment type of number-valued functions to decimal, so a following segment always sees
 * a decimal.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * A function giving a number.
 */
public abstract class AbstractNumericFunction extends Function {

	protected AbstractNumericFunction(String name) {
		super(name);
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getDecimalType();
	}
}
