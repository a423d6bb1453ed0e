package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;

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
		return null;
	}

}
