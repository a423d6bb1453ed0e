package de.evbenia.model.evaluation.entities;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.Objects;

/**
 * One node of an evaluation result: the element reached through {@link #operand} from the parent
 * segment. Segments stand for their element wherever an {@link IElement} is expected.
 */
public class EvaluationResultSegment implements IElement {

	private final EvaluationResultSegment parent;

	/** The operand that led from the parent to this segment; null for a start element. */
	public IOperand operand;

	private IElement element;

	private final TypeDefinition td;

	/** The context of the line this segment is the base of, else null. */
	public EvaluationContext lineContext;

	public boolean hasNewValue;

	public boolean multipleCandidates;

	public EvaluationResultSegment(TypedElement te) {
		this(null, null, te);
	}

	/**
	 * A segment of the given type still without element.
	 */
	public EvaluationResultSegment(EvaluationResultSegment parent, TypeDefinition td) {
		this.parent = parent;
		this.td = td;
	}

	public EvaluationResultSegment(EvaluationResultSegment parent, IOperand operand, IElement element) {
		this.parent = parent;
		this.operand = operand;
		this.element = element;
		this.td = null;
	}

	public IElement getElement() {
		return element;
	}

	public TypedElement getTypedElement() {
		return element instanceof TypedElement ? (TypedElement) element : null;
	}

	public EvaluationResultSegment getParent() {
		return parent;
	}

	/** The property that led from the parent to this segment. */
	public PropertyDefinition getPd() {
		return operand != null ? operand.getSegmentPropDef() : null;
	}

	@Override
	public TypeDefinition getType() {
		if (td != null)
			return td;
		if (operand != null && operand.getSegmentType() != null)
			return operand.getSegmentType();
		return element != null ? element.getType() : null;
	}

	public boolean isLineBase() {
		return lineContext != null;
	}

	/**
	 * Sets the element; a value of another type is adapted to the property first.
	 * 
	 * @return true if the element changed
	 */
	public boolean setElement(IElement e) throws EvaluationException {
		e = AbstractOperand.unwrap(e);
		PropertyDefinition pd = getPd();
		if (e != null && !(e instanceof TypedElement) && pd != null && pd.getType().isBaseType()
				&& e.getType() != pd.getType())
			e = pd.adaptValue(e);
		boolean changed = !Objects.equals(element, e);
		element = e;
		return changed;
	}

	/**
	 * The given element as segment; a typed element gets a new segment, other elements none.
	 */
	public static EvaluationResultSegment segmentOf(IElement e) {
		return e instanceof EvaluationResultSegment ? (EvaluationResultSegment) e
				: e instanceof TypedElement ? new EvaluationResultSegment((TypedElement) e) : null;
	}

	/**
	 * The typed element a result stands for, or null.
	 */
	public static TypedElement typedElementOf(IElement e) {
		e = AbstractOperand.unwrap(e);
		return e instanceof TypedElement ? (TypedElement) e : null;
	}

	@Override
	public String getStringValue() {
		return element != null ? element.getStringValue() : "";
	}

	@Override
	public Number getNumberValue() {
		return element != null ? element.getNumberValue() : null;
	}

	@Override
	public boolean getBooleanValue() {
		return element != null && element.getBooleanValue();
	}

	@Override
	public Object getValue() {
		return element != null ? element.getValue() : null;
	}

	@Override
	public boolean isDefault() {
		return element == null || element.isDefault();
	}

	@Override
	public int compareTo(IElement o) {
		IElement other = AbstractOperand.unwrap(o);
		if (element == null || other == null)
			return element == other ? 0 : element == null ? -1 : 1;
		return element.compareTo(other);
	}

	/**
	 * Segments are equal when they hold equal elements below equal parents.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof EvaluationResultSegment
				&& Objects.equals(element, ((EvaluationResultSegment) obj).element)
				&& Objects.equals(parent, ((EvaluationResultSegment) obj).parent);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(element);
	}

	@Override
	public String toString() {
		return getStringValue();
	}
}
