package de.evbenia.model.evaluation.entities.operands;

import java.util.List;

/**
 * Holds the rules of e.g. an import scheme together with how their results are merged.
 */
public interface IOperandsContainer {

	List<IOperand> getPaths();

	/** Whether elements found by the rules must be unique. */
	boolean isJoinUnique();

	/** Whether the element of a line may be used for further lines. */
	boolean isReuseLineElement();

	/** Whether related elements no line refers to are kept. */
	boolean isKeepMissing();
}
