package de.evbenia.model.ui.transactions;

import de.evbenia.model.ui.metamodel.control.RelationFacade;

/**
 * A metamodel change of one relation, made from one of its sides.
 */
public interface IRelationTransaction extends IMMTransaction {

	RelationFacade getRelation();

	/**
	 * @return True if the change was made from the side of end2.
	 */
	boolean getReverse();

	/**
	 * Marks the change to apply to both sides; only changes that can concern both sides keep it.
	 */
	default void setBothSides() {
	}

	default boolean doBothSides() {
		return false;
	}
}
