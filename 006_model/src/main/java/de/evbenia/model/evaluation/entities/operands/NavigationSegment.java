package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * The operand of a name: a property or relation of the base type, a variable, or a type
 * (type segment). The empty name stands for the elements of the base type themselves, e.g. for a
 * filter without segment.
 */
public class NavigationSegment extends AbstractOperand {

	public final String name;

	/** The variable this name refers to, if any. */
	public VariableDefinition var;

	private PropertyDefinition pd;

	private TypeDefinition td;

	public NavigationSegment(String name) {
		this.name = name;
	}

	/**
	 * Properties of the base type come first, then variables of the base type or global ones, then
	 * user types. A variable never refers to itself while its own rule is parsed.
	 */
	@Override
	public void initialize(ValidationContext ctx) {
		pd = null;
		td = null;
		var = null;
		if (name.isEmpty())
			return;
		if (baseTd != null && !baseTd.isBaseType() && baseTd.containsPropDef(name)) {
			pd = baseTd.getPropDef(name);
			return;
		}
		for (VariableDefinition v : ctx.getAllVariables()) {
			if (v != ctx.initializingVariable && name.equals(v.getName())
					&& (v.getBaseType() == null || v.getBaseType() == baseTd)) {
				var = v;
				return;
			}
		}
		td = ctx.getMmm().getUserType(name);
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		if (name.isEmpty() ? baseTd == null : pd == null && var == null && td == null)
			throw new ValidationFailedException(ValidationError.NOT_VALID_ELEMENT_NAME);
	}

	@Override
	public TypeDefinition getSegmentType() {
		if (pd != null)
			return pd.getType();
		if (var != null)
			return var.getCorrectPath() != null ? var.getCorrectPath().getResultingType() : null;
		return td != null ? td : name.isEmpty() ? baseTd : null;
	}

	@Override
	public PropertyDefinition getSegmentPropDef() {
		return pd;
	}

	@Override
	public boolean isTypeSegment() {
		return td != null;
	}

	@Override
	public boolean isValid() {
		return (pd == null || !pd.isDeleted()) && (td == null || !td.isDeleted())
				&& (var == null || var.ruleMgr.isValid()) && super.isValid();
	}

	/**
	 * A type segment gives all elements of its type when nothing was reached before, else it
	 * passes on the elements reached. A property gives one segment with the value (or the default
	 * value) per element, a relation one segment per related element.
	 */
	@Override
	public List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		if (var != null) {
			List<IElement> result = new ArrayList<>();
			if (var.getBaseType() == null)
				result.addAll(ctx.getVariableValues(var, null));
			else
				for (IElement e : input)
					result.addAll(ctx.getVariableValues(var, e));
			return result;
		}
		if (pd == null) {
			if (td == null || !input.isEmpty())
				return input;
			List<IElement> result = new ArrayList<>();
			for (TypedElement te : ctx.validationCtx.getTypeManager(td).getElements())
				result.add(new EvaluationResultSegment(null, this, te));
			return result;
		}
		List<IElement> result = new ArrayList<>();
		for (IElement e : input) {
			TypedElement te = EvaluationResultSegment.typedElementOf(e);
			if (te == null)
				continue;
			EvaluationResultSegment parent = EvaluationResultSegment.segmentOf(e);
			if (pd.getType().isBaseType()) {
				result.add(new EvaluationResultSegment(parent, this, (IElement) te.getProperty(pd)));
			} else {
				for (TypedElement related : Evaluator.getRelated(te, pd))
					result.add(new EvaluationResultSegment(parent, this, related));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return prefix() + name + suffix();
	}
}
