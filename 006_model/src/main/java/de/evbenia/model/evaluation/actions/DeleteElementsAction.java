package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;

/**
 * Handler for the key "deleteElements"; its description is fixed text and independent of any rule.
 */
public class DeleteElementsAction extends EvaluationAction {

	public static final ActionKey KEY = new ActionKey("deleteElements");
	
	/* (non-Javadoc)
	 * @see de.evbenia.core.actions.IActionHandler#getAction()
	 */
	@Override
	public ActionKey getAction() {
		return KEY; 
	}
	
	/* (non-Javadoc)
	 * @see de.evbenia.core.actions.IActionHandler#getActionDescription()
	 */
	@Override
	public String getActionDescription() {
		return "Delete the given elements.";
	}

	/* (non-Javadoc)
	 * @see de.evbenia.core.actions.IActionHandler#run(java.lang.Object[])
	 */
	@Override
	public Object run(Object... params) throws Exception {
		if (params.length>0 && params[0] instanceof EvaluationActionContext) {
			EvaluationActionContext ctx = (EvaluationActionContext)params[0];
			// Each typed element is deleted by the manager of its type, which sends the
			// ElementDeletedEvent; other elements are passed over.
			for (IElement element : ctx.getElements()) {
				TypedElement te = EvaluationResultSegment.typedElementOf(element);
				if (te != null)
					te.getTypeManager().deleteElement(te);
			}
		}
		return null;
	}

}
