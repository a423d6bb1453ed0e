/*
 * Creates a new element along the rule path below the context's first element. It delegates to the
 * ElementEditingManager registered as "ElementEditor" and returns whatever that editor returns.
 */
package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.process.ElementEditingManager;

public class NewElementAction extends EvaluationAction {

	public static final ActionKey KEY = new ActionKey("newElement");
	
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
		return new StringBuilder("Create a new value for : ").append(getRuleText()).toString();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.core.actions.IActionHandler#run(java.lang.Object[])
	 */
	@Override
	public Object run(Object... params) throws Exception {
		if (params.length>0 && params[0] instanceof EvaluationActionContext) {
			EvaluationActionContext ctx = (EvaluationActionContext)params[0];
			this.setContext(ctx.ctx.validationCtx);
			// An optional second parameter serves as reference element; any non-element yields
			// null.
			IElement ref = params.length>1 && params[1] instanceof IElement ? (IElement)params[1] : null;
			
			ElementEditingManager editor = (ElementEditingManager)ctx.getEnv().getComponent("ElementEditor");
			// getEvaluationResult wraps a TypedElement in a segment and maps other element kinds
			// to null.
			return editor.newElement(getEvaluationResult(ctx.getFirstElement()), getPath(), ref, null, ctx.ctx);
		}
		return null;
	}
}
