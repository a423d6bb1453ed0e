package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.functions.ConditionFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.functions.InputFunction;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the filter categories the parametric functions of a set of rules use, and asks the
 * user before evaluating them while nothing is chosen in a category.
 */
public class ParametricFilterCollector {

	private final IOperandsContainer container;

	private final Set<FilterCategory> categories = new LinkedHashSet<>();

	public ParametricFilterCollector(IOperandsContainer container) {
		this.container = container;
	}

	public void initialize(EvaluationContext ctx) {
		categories.clear();
		for (IOperand path : container.getPaths())
			collect(path, ctx);
	}

	private void collect(IOperand op, EvaluationContext ctx) {
		if (op == null)
			return;
		if (op instanceof FilterFunction || op instanceof ConditionFunction || op instanceof InputFunction) {
			FilterCategory category = FilterCategory.of(ctx.validationCtx, ((MultiOperand) op).operands);
			if (category != null)
				categories.add(category);
		}
		if (op instanceof MultiOperand)
			for (IOperand operand : ((MultiOperand) op).operands)
				collect(operand, ctx);
		if (op.hasFilter())
			collect(op.getFilter().operand, ctx);
		collect(op.getNextSegment(), ctx);
	}

	/**
	 * Asks for each used category without chosen values whether to go on unfiltered.
	 * 
	 * @return false if the user stops
	 */
	public boolean requestFilterValues() {
		for (FilterCategory category : categories) {
			if (category.selection.isEmpty()
					&& !Logger.logMessage(Message.createConfirmMessage(new I18NMessage(EvaluationMessage.NoFilterValues, category.name))))
				return false;
		}
		return true;
	}
}
