/*
 * Sets the value reached by the rule path, starting from the context's first element. It delegates
 * to the ElementEditingManager registered as "ElementEditor"; the value is the second run
 * parameter.
 */
package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.ElementEditingManager;

public class SetValueAction extends EvaluationAction {

	public static final ActionKey KEY = new ActionKey("setValue");
	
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
		return new StringBuilder("Set a value for : ").append(getRuleText()).toString();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.core.actions.IActionHandler#run(java.lang.Object[])
	 */
	@Override
	public Object run(Object... params) throws Exception {
		// Both the context and the value are required; with fewer than two parameters nothing
		// happens.
		if (params.length>1 && params[0] instanceof EvaluationActionContext) {
			EvaluationActionContext ctx = (EvaluationActionContext)params[0];
			this.setContext(ctx.ctx.validationCtx);
			IElement element = ctx.getFirstElement();
			// Same adaptation as getEvaluationResult: a segment as is, a TypedElement wrapped,
			// anything else null.
			EvaluationResultSegment segment = element instanceof EvaluationResultSegment ?
																			(EvaluationResultSegment)element
										: element instanceof TypedElement ? 
																			new EvaluationResultSegment((TypedElement)element)
																			: null;
			ElementEditingManager editor = (ElementEditingManager)ctx.getEnv().getComponent("ElementEditor");
			// getPath is evaluated before the call, so an unparsable rule throws before the editor
			// changes anything; params[1] is passed unchecked.
			editor.setElementValue(segment, getPath(), params[1], ctx.ctx);
			return null;
		}
		return null;
	}
}
