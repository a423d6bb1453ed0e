package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;

import java.util.HashSet;
import java.util.Set;

/**
 * Looks into analysed rules.
 */
public class RuleAnalyser {

	/**
	 * Collects the variables a rule refers to: in its segments, operands, parameters and filters.
	 * 
	 * @param path
	 *            analysed rule, may be <code>null</code>
	 * @return a new set of the variables
	 */
	public static Set<VariableDefinition> findVariables(IOperand path) {
		Set<VariableDefinition> vars = new HashSet<>();
		collect(path, vars);
		return vars;
	}

	private static void collect(IOperand operand, Set<VariableDefinition> vars) {
		if (operand == null)
			return;
		if (operand instanceof NavigationSegment && ((NavigationSegment) operand).var != null)
			vars.add(((NavigationSegment) operand).var);
		if (operand instanceof MultiOperand)
			((MultiOperand) operand).operands.forEach(o -> collect(o, vars));
		if (operand.getFilter() != null)
			collect(operand.getFilter().operand, vars);
		collect(operand.getNextSegment(), vars);
	}
}
