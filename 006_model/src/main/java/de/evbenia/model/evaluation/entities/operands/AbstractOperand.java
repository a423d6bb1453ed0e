/*
 * Holds what every operand shares: base type, parent, filter, following segment and the negation
 * flag. Path-wide questions such as the resulting type, validity or to-many reach are answered by
 * recursing along the chain of next segments. Evaluation runs the interface default (segment,
 * filter, then the next segments) and afterwards negates the final values if the flag is set.
 * Subclasses build their rule text from prefix() and suffix(), and equals and hashCode depend on
 * that text.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of all operands: parent, base type, filter, next segment and negation.
 */
public abstract class AbstractOperand implements IOperand {

	/**
	 * Set through setBaseTd, and compared by identity in equals.
	 */
	public TypeDefinition baseTd;

	protected IOperand parent;

	/**
	 * The following segment of the path, or null at its end; most path-wide answers recurse
	 * through it.
	 */
	protected IOperand next;

	protected SegmentFilter filter;

	protected boolean negating;

	@Override
	public IOperand adaptOperand(IOperand operand) {
		return operand;
	}

	@Override
	public ITokens adaptToken(ITokens token) {
		return token;
	}

	@Override
	public void setParent(IOperand parent) {
		this.parent = parent;
	}

	@Override
	public IOperand getParent() {
		return parent;
	}

	@Override
	public void setBaseTd(TypeDefinition td) {
		baseTd = td;
	}

	@Override
	public TypeDefinition getBaseType() {
		return baseTd;
	}

	@Override
	public void initialize(ValidationContext ctx) {
		// literals resolve nothing
	}

	@Override
	public void checkErrors(ValidationContext ctx) throws ValidationFailedException {
		// literals are always correct
	}

	@Override
	public TypeDefinition getResultingType() {
		// The last segment decides, so a path keeps the type of its final part.
		return next != null ? next.getResultingType() : getSegmentType();
	}

	@Override
	public PropertyDefinition getSegmentPropDef() {
		return null;
	}

	@Override
	public PropertyDefinition getResultingPropDef() {
		return next != null ? next.getResultingPropDef() : getSegmentPropDef();
	}

	@Override
	public void setFilter(SegmentFilter filter) {
		this.filter = filter;
	}

	@Override
	public SegmentFilter getFilter() {
		return filter;
	}

	@Override
	public boolean hasFilter() {
		return filter != null;
	}

	@Override
	public void setNextSegment(IOperand next) {
		this.next = next;
	}

	@Override
	public IOperand getNextSegment() {
		return next;
	}

	/**
	 * Push-through functions only pass on the elements they get, they are not relevant for the
	 * type of a path.
	 */
	protected boolean isRelevant() {
		return true;
	}

	@Override
	public IOperand getNextRegularSegment() {
		IOperand segment = next;
		// Segments that report themselves as not relevant are skipped. A segment that is not an
		// AbstractOperand stops the walk, as does null at the path's end.
		while (segment instanceof AbstractOperand && !((AbstractOperand) segment).isRelevant())
			segment = segment.getNextSegment();
		return segment;
	}

	@Override
	public IOperand getThisOrNextRelevantSegment() {
		return isRelevant() ? this : next != null ? next.getThisOrNextRelevantSegment() : null;
	}

	@Override
	public IOperand getLastRelevantSegment() {
		// The rest of the chain is asked first so that the deepest relevant segment wins. Only if
		// none follows does this one count, and only when it is relevant itself.
		IOperand last = next != null ? next.getLastRelevantSegment() : null;
		return last != null ? last : isRelevant() ? this : null;
	}

	@Override
	public boolean isNumericType() {
		return isNumeric(getResultingType());
	}

	@Override
	public boolean isBooleanType() {
		return getResultingType() == BaseTypeFactory.getBooleanType();
	}

	@Override
	public boolean isDateType() {
		return getResultingType() == BaseTypeFactory.getDateType();
	}

	@Override
	public boolean isTypeSegment() {
		return false;
	}

	@Override
	public boolean isMultiCascaded() {
		// A single operand combines nothing itself; only a following segment can make the path
		// multi-cascaded.
		return next != null && next.isMultiCascaded();
	}

	@Override
	public boolean isToManyRelationPath() {
		PropertyDefinition pd = getSegmentPropDef();
		// True as soon as any segment of the chain has a to-many property definition.
		return (pd != null && pd.isToMany()) || (next != null && next.isToManyRelationPath());
	}

	@Override
	public boolean isValid() {
		// The filter's own operand and every following segment must still be valid.
		return (filter == null || filter.operand.isValid()) && (next == null || next.isValid());
	}

	@Override
	public void setNegating(ITokens token) {
		// Any token turns negation on and null turns it off; the kind of token is not examined.
		negating = token != null;
	}

	@Override
	public List<IElement> evaluatePath(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		// The default includes filter and next segments, so negation applies to the values at the
		// end of the whole path, not to this segment alone.
		List<IElement> result = IOperand.super.evaluatePath(input, ctx);
		return negating ? negate(result) : result;
	}

	/**
	 * The unary operator in front of this operand, "-" for numbers and "!" else.
	 */
	protected String prefix() {
		// The choice rests on the resulting type of the whole path: "-" only for integer or
		// decimal results, "!" for any other type.
		return negating ? isNumericType() ? "-" : "!" : "";
	}

	/**
	 * The filter and the following segments as rule text.
	 */
	protected String suffix() {
		return (filter != null ? "[" + filter.operand + "]" : "") + (next != null ? "." + next : "");
	}

	/**
	 * Operands are equal when they are of the same kind, analysed against the same type and give
	 * the same rule text.
	 */
	@Override
	public boolean equals(Object obj) {
		// Same class, the very same base type object, and identical rule text.
		return obj != null && obj.getClass() == getClass() && ((AbstractOperand) obj).baseTd == baseTd
				&& obj.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		// Built from the rule text alone, which equal operands always share.
		return toString().hashCode();
	}

	public static boolean isNumeric(TypeDefinition td) {
		return td == BaseTypeFactory.getIntegerType() || td == BaseTypeFactory.getDecimalType();
	}

	/**
	 * The element a result stands for: the element of a segment, else the result itself.
	 */
	public static IElement unwrap(IElement e) {
		// Results wrapped in a segment are unwrapped; any other element is returned unchanged.
		return e instanceof EvaluationResultSegment ? ((EvaluationResultSegment) e).getElement() : e;
	}

	/**
	 * Builds a new list with the order kept: integers and decimals change sign, booleans flip, and
	 * values of any other type, such as texts, pass unchanged.
	 */
	private static List<IElement> negate(List<IElement> values) {
		List<IElement> result = new ArrayList<>();
		for (IElement e : values) {
			TypeDefinition td = e.getType();
			if (td == BaseTypeFactory.getIntegerType())
				result.add(new IntegerElement(-e.getNumberValue().intValue()));
			else if (td == BaseTypeFactory.getDecimalType())
				result.add(new DecimalElement(-e.getNumberValue().doubleValue()));
			else if (td == BaseTypeFactory.getBooleanType())
				result.add(new BooleanElement(!e.getBooleanValue()));
			else
				result.add(e);
		}
		return result;
	}
}
