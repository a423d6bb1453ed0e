/*
 * Fixes the segment type of boolean-valued functions, so a subclass only brings its name,
 * parameter limit and evaluation.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * A function giving a boolean.
 */
public abstract class AbstractBooleanFunction extends Function {

	protected AbstractBooleanFunction(String name) {
		super(name);
	}

	@Override
	public TypeDefinition getSegmentType() {
		return BaseTypeFactory.getBooleanType();
	}
}
