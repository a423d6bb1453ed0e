/*
 * Replaces the elements held by an evaluation context with the result of evaluating the parsed
 * rule path over them. The run method binds the parser to the context's validation context,
 * obtains the path, hands the current elements, the path and the evaluation context to Evaluator,
 * and stores the resulting list back in the context.
 */
package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.ActionKey;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;

import java.util.List;

/**
 * Evaluates the rule path for the elements of the context and stores the result in the context.
 */
public class EvaluateListAction extends EvaluationAction {
	
	public static final ActionKey KEY = new ActionKey("evaluateList");
	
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
		return new StringBuilder("Evaluate the elements for rule: ").append(getRuleText()).toString();
	}

	/* (non-Javadoc)
	 * @see de.evbenia.core.actions.IActionHandler#run(java.lang.Object[])
	 */
	@Override
	public Object run(Object... params) throws EvaluationException {
		if (params.length>0 && params[0] instanceof EvaluationActionContext) {
			EvaluationActionContext ctx = (EvaluationActionContext)params[0];
			// Must come before getPath, which only parses once the parser has a context; a
			// different context also discards the cached parse.
			this.setContext(ctx.ctx.validationCtx);
			IOperand path=getPath();
			// getPath throws when parsing fails, so this guards a parse whose correct path is
			// null.
			if (path==null) {
				throw new EvaluationException(EvaluationMessage.WrongPath);
			}
			// This second getPath call reuses the cached parse.
			List<IElement> elements = Evaluator.evaluateElements(ctx.getElements(), getPath(), ctx.ctx);
			ctx.setElements(elements);
		}
		// The result lives in the context, so null is returned, also for a missing context.
		return null;
	}

}
