package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;

import java.util.List;

/**
 * A function that keeps some of the elements it gets.
 */
public interface IFilterFunction extends IOperand {

	/**
	 * @return the given elements this function keeps, in their order
	 */
	List<IElement> evaluate(List<IElement> elements, EvaluationContext ctx) throws EvaluationException;
}
