/*
 * Creates a metamodel relation between two distinct types and records it as an undoable
 * transaction. The static registerRelation builds the relation, names both ends, registers it with
 * the editor controller and then commits a transaction wrapping it. Undo and redo only toggle the
 * relation's deleted flag, so the same instance stays registered and can be revived.
 */
package de.evbenia.model.ui.transactions;

import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ui.RelationChangeEvent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.RelationFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

public class CreateNewMMRelationTransaction extends Transaction implements IRelationTransaction {

	/**
	 * The new relation.
	 */
	private RelationFacade relation;

	
	/**
	 * Creates the relation represented by the two types provided.
	 *
	 * @param type1
	 *            {@link TypeFacade}
	 * @param type2
	 *            {@link TypeFacade}
	 * 
	 * @see MMEditorController#registerRelation(RelationFacade)
	 * @see RelationFacade
	 */
	public static RelationFacade registerRelation(TypeFacade type1, TypeFacade type2) {
		MMEditorController controller = type1.controller;
		// The same type on both ends, or a pair the controller already relates, returns null
		// without registering or committing anything.
		if (type1 == type2 || controller.hasRelation(type1, type2))
			return null;

		RelationFacade rel = new RelationFacade(controller);
		rel.setTypes(type1, type2);

		// Each end is named after the type at the opposite end, decapitalized and passed through
		// adaptRelationName together with the relation and that end.
		rel.name1 = controller.adaptRelationName(StringUtil.decapitalize(rel.end2.getName()), rel, rel.end1);
		rel.name2 = controller.adaptRelationName(StringUtil.decapitalize(rel.end1.getName()), rel, rel.end2);
		// Only the second cardinality is set, to TO_MANY; the first keeps whatever RelationFacade
		// gives it.
		rel.cardinality[1] = RelationFacade.TO_MANY;
		controller.registerRelation(rel);
		controller.addAndCommitTransaction(new CreateNewMMRelationTransaction(rel));
		return rel;
	}

	
	/**
	 * Default instantiation.
	 *
	 * @param relation
	 *            newly created
	 */
	public CreateNewMMRelationTransaction(RelationFacade relation) {
		this.relation = relation;
	}

	
	/** {@inheritDoc} */
	@Override
	public RelationFacade getRelation() {
		return relation;
	}

	
	/** {@inheritDoc} */
	@Override
	public boolean getReverse() {
		return false;
	}

	
	/** {@inheritDoc} */
	public II18nMsg getMsg() {
		return new I18NMessage(RelationChangeEvent.created, relation);
	}

	
	/** {@inheritDoc} */
	public void undo() {
		// Marks the relation deleted rather than unregistering it, which lets redo clear the flag
		// on the same object.
		relation.setDeleted(true);
	}

	
	/** {@inheritDoc} */
	public void redo() {
		relation.setDeleted(false);
	}
}
