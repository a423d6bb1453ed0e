package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.List;

/**
 * Arranges the elements of rule chains in trees of {@link RuleOperation}s by the priorities of
 * their operators.
 */
public class Prioritizer {

	/**
	 * Builds {@link RuleChain#operation} of the chain and of all chains nested in its elements.
	 * Operators of the lowest priority split the chain; each part becomes an entry, a single element
	 * or an operation of higher priority. A chain of one element gets a
	 * {@link OperationPriorities#SINGLE_ITEM} operation.
	 * 
	 * @param chain
	 *            chain to arrange, may be <code>null</code>
	 */
	public static void createPriorityTrees(RuleChain chain) {
		if (chain == null)
			return;
		for (RuleElement element : chain.entries) {
			createPriorityTrees(element.inBrackets);
			createPriorityTrees(element.inFilter);
			createPriorityTrees(element.nextSegment);
		}
		RuleOperation old = chain.operation;
		if (chain.entries.isEmpty()) {
			chain.operation = null;
			return;
		}
		IRuleElement tree = build(chain.entries, 0, chain.entries.size());
		RuleOperation operation;
		if (tree instanceof RuleOperation)
			operation = (RuleOperation) tree;
		else {
			operation = new RuleOperation(OperationPriorities.SINGLE_ITEM);
			operation.add(tree);
		}
		operation.baseType = old != null ? old.baseType : null;
		chain.operation = operation;
	}

	private static IRuleElement build(List<RuleElement> entries, int from, int to) {
		if (to - from == 1)
			return entries.get(from);
		OperationPriorities lowest = null;
		for (int i = from + 1; i < to; i++) {
			OperationPriorities p = getPriority(entries.get(i).operator);
			if (lowest == null || !p.greater(lowest))
				lowest = p;
		}
		RuleOperation operation = new RuleOperation(lowest);
		int start = from;
		for (int i = from + 1; i <= to; i++)
			if (i == to || getPriority(entries.get(i).operator) == lowest) {
				operation.add(build(entries, start, i));
				start = i;
			}
		return operation;
	}

	private static OperationPriorities getPriority(RuleOperator operator) {
		if (operator != null && operator.token instanceof Tokens)
			switch ((Tokens) operator.token) {
			case COMMA:
				return OperationPriorities.PARAMETER;
			case OR:
				return OperationPriorities.ALTERNATIVE;
			case EQUALS:
			case NOT_EQUALS:
			case LT:
			case GT:
			case CONTAINS:
				return OperationPriorities.EQUATION;
			case RANGE:
				return OperationPriorities.RANGE;
			default:
				break;
			}
		return OperationPriorities.ADDITION;
	}
}
