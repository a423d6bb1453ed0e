package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * A function passing on (some of) the elements it gets, e.g. sorted or filtered; the next segment
 * works on the same type.
 */
public abstract class AbstractPushThroughFunction extends Function {

	protected AbstractPushThroughFunction(String name) {
		super(name);
	}

	@Override
	protected boolean isRelevant() {
		return false;
	}

	@Override
	public TypeDefinition getSegmentType() {
		return baseTd;
	}
}
