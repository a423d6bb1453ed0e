package de.evbenia.model.evaluation.process;

import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

/**
 * Decides whether the values of a rule can be edited: only a navigation along relations to a
 * property (cells) or to elements (lines) can be written back.
 */
public class EditabilityTester {

	private EditabilityTester() {
	}

	/**
	 * Cells: the path must end in a property; passing a to-many relation before is only allowed
	 * if asked for, since the element to change would be ambiguous.
	 */
	public static EditabilityCheckResult testPropertyEditability(IOperand path, boolean allowToMany) {
		EditabilityCheckResult result = testNavigation(path, allowToMany);
		if (result.isEditable() && path.getResultingPropDef() == null)
			return new EditabilityCheckResult(EvaluationMessage.NotAPropertyPath, path.toString());
		return result;
	}

	/**
	 * Lines: the path must lead to elements of a type, through to-one relations except at its
	 * end.
	 */
	public static EditabilityCheckResult testLineRuleEditability(IOperand path) {
		EditabilityCheckResult result = testNavigation(path, false);
		if (result.isEditable() && (path.getResultingType() == null || path.getResultingType().isBaseType()))
			return new EditabilityCheckResult(EvaluationMessage.NotAPropertyPath, path.toString());
		return result;
	}

	private static EditabilityCheckResult testNavigation(IOperand path, boolean allowToMany) {
		if (path == null)
			return new EditabilityCheckResult(EvaluationMessage.WrongPath, "");
		for (IOperand op = path; op != null; op = op.getNextSegment()) {
			if (op instanceof AbstractPushThroughFunction)
				continue;
			if (!(op instanceof NavigationSegment) || ((NavigationSegment) op).var != null
					|| (op.isTypeSegment() && op != path))
				return new EditabilityCheckResult(EvaluationMessage.NotAPropertyPath, path.toString());
			PropertyDefinition pd = op.getSegmentPropDef();
			if (!allowToMany && pd != null && pd.isToMany() && op.getNextRegularSegment() != null)
				return new EditabilityCheckResult(EvaluationMessage.ToManyPath, pd.getName());
		}
		return new EditabilityCheckResult(null, null);
	}
}
