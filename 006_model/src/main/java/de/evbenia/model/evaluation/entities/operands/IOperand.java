package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;

import java.util.List;

/**
 * One analysed part of a navigation rule. Segments are chained by {@link #getNextSegment()},
 * the parent is the operand the part is analysed against. {@link #toString()} gives the
 * canonical rule text from this part on.
 */
public interface IOperand {

	/** Lets a parent replace an operand created for one of its parts. */
	IOperand adaptOperand(IOperand operand);

	/** Lets an operand replace the token of its partition. */
	ITokens adaptToken(ITokens token);

	void setParent(IOperand parent);

	IOperand getParent();

	void setBaseTd(TypeDefinition td);

	/** The type this operand is analysed against. */
	TypeDefinition getBaseType();

	/** Resolves names against the context; called before {@link #checkErrors}. */
	void initialize(ValidationContext ctx);

	void checkErrors(ValidationContext ctx) throws ValidationFailedException;

	/** The type reached by this part alone, the base type of the next segment. */
	TypeDefinition getSegmentType();

	/** The type at the end of the whole path. */
	TypeDefinition getResultingType();

	PropertyDefinition getSegmentPropDef();

	PropertyDefinition getResultingPropDef();

	void setFilter(SegmentFilter filter);

	SegmentFilter getFilter();

	boolean hasFilter();

	void setNextSegment(IOperand next);

	IOperand getNextSegment();

	/** The first following segment that is no push-through function. */
	IOperand getNextRegularSegment();

	/** This part if it changes the elements' type or kind, else the next such segment. */
	IOperand getThisOrNextRelevantSegment();

	IOperand getLastRelevantSegment();

	boolean isNumericType();

	boolean isBooleanType();

	boolean isDateType();

	boolean isTypeSegment();

	/** True if the path combines several operands. */
	boolean isMultiCascaded();

	/** True if the path runs through a to-many relation. */
	boolean isToManyRelationPath();

	/** True while all types, properties and variables used still exist and are valid. */
	boolean isValid();

	/** Negates numbers (minus) or booleans (not) of the result. */
	void setNegating(ITokens token);

	/**
	 * Evaluates this part alone, without filter and next segment.
	 * 
	 * @param input
	 *            the elements reached so far (segments, typed elements or other elements)
	 * @return the elements reached by this part
	 */
	List<IElement> evaluateSegment(List<IElement> input, EvaluationContext ctx) throws EvaluationException;

	/**
	 * Evaluates this part, its filter and all following segments.
	 */
	default List<IElement> evaluatePath(List<IElement> input, EvaluationContext ctx) throws EvaluationException {
		List<IElement> result = evaluateSegment(input, ctx);
		if (hasFilter())
			result = getFilter().evaluate(result, ctx);
		if (getNextSegment() != null)
			result = getNextSegment().evaluatePath(result, ctx);
		return result;
	}
}
