package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.bindings.TransactionalList;

/**
 * Stands for all relations between the same pair of types; its ends are those of the first
 * member.
 */
public class RelationCompositeFacade extends RelationFacade {

	public final TransactionalList<RelationFacade> members = new TransactionalList<>();

	public RelationCompositeFacade(MMEditorController controller) {
		super(controller);
	}
}
