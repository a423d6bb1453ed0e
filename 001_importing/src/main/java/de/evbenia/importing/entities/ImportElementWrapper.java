/*
 * Wraps the evaluation segment of one node in the import tree. Parent links lead from nested
 * relations and property values up to a root wrapper built from a type. A child's elementBinding
 * is bound to its parent's, and every element write goes through the setElement variants, which
 * invalidate the binding only when the segment reports a change. Each wrapper also holds merge
 * state: the merge key and criterion, whether new relations are allowed, and a three-state
 * assign-to-new flag. That state drives canCreateNewElements, canUnassign and isDifferent.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

public class ImportElementWrapper {

	/**
	 * The flag moves from 0 (not offered) to 1 (a candidate) or 2 (chosen) through
	 * setAssignedToNew; switchAssignedToNewState toggles between 1 and 2, and unsetAssignedToNew
	 * goes back to 0.
	 */
	private static final int NO_ASSIGN_TO_NEW = 0;
	private static final int ASSIGN_CANDIDATE = 1;	// is an option
	private static final int DO_ASSIGN_TO_NEW = 2;	// is set

	/**
	 * Merge-key markers for relations that are, or were, empty; canUnassign and isDifferent test
	 * for them.
	 */
	public static final String EMPTY_RELATION = "EMPTY_RELATION";
	public static final String WAS_EMPTY_RELATION = "WAS_EMPTY_RELATION";

	public final ImportElementWrapper parent;
	public final EvaluationResultSegment segment;

	public boolean existingChecked;

	public String mergeKey;

	private boolean doAllowNewRelation = true;

	private int assignToNew;

	private boolean autoAssigned;

	public boolean keepMissing;

	public MergeCriterion mergeCriterion;

	public boolean dontRelate;

	/**
	 * The parent must not be null, because its binding is dereferenced here.
	 */
	public ImportElementWrapper(ImportElementWrapper parent, EvaluationResultSegment segment) {
		this.parent = parent;
		this.segment = segment;
		this.elementBinding.bind(parent.elementBinding);
	}

	/**
	 * Root wrapper: its segment holds only the type, with no element yet.
	 */
	public ImportElementWrapper(TypeDefinition td) {
		parent = null;
		segment = new EvaluationResultSegment(null, td);
	}

	public IOperand getOperand() {
		return segment.operand;
	}

	public boolean isBaseType() {
		return segment.getType().isBaseType();
	}

	/**
	 * Either a filter on the operand or a filter function as its next segment counts.
	 */
	public boolean hasFilter() {
		if (!getOperand().hasFilter() && !(getOperand().getNextSegment() instanceof IFilterFunction)) {
			return false;
		} else {
			return true;
		}
	}

	public boolean hasElement() {
		if (getElement() != null) {
			return true;
		}
		return false;
	}

	public final ObjectBinding<IElement> elementBinding = new ObjectBinding<IElement>(() -> getElement());

	public IElement getElement() {
		return segment.getElement();
	}

	public boolean setElement(IElement te) throws EvaluationException {
		boolean changed = segment.setElement(te);
		if(changed) {
			elementBinding.invalidate();
		}
		return changed;
	}

	/**
	 * Beyond setElement, marks the value as newly created and clears the multiple-candidates flag,
	 * but only when the element actually changed.
	 */
	public boolean setNewElement(IElement te) throws EvaluationException {
		boolean changed = segment.setElement(te);
		if(changed) {
			segment.hasNewValue = true;
			segment.multipleCandidates = false;
			elementBinding.invalidate();
		}
		return changed;
	}

	/**
	 * An evaluation exception is ignored and skips the binding invalidation.
	 */
	public void unsetElement() {
		try {
			segment.setElement(null);
			elementBinding.invalidate();
		} catch (EvaluationException e) {
			// Nothing to do
		}
	}

	/**
	 * Walks from this segment up through its parents and returns true as soon as any of them lacks
	 * an element, so a root with no element is not connected.
	 */
	public boolean isNotConnected() {
		EvaluationResultSegment walker = segment;
		while (walker != null) {
			if (walker.getElement() == null) {
				return true;
			}
			walker = walker.getParent();
		}
		return false;
	}

	/**
	 * Only base-typed values under a parent that holds an element are filled. The first result is
	 * used, an empty result or an error gives false, and otherwise the result tells whether the
	 * value changed.
	 */
	public boolean fillValue(EvaluationContext ctx) {
		if (isBaseType() && parent != null && parent.hasElement()) {
			try {
				List<IElement> result = Evaluator.evaluateElement(parent.segment, getOperand(), ctx);
				if (result.isEmpty()) {
					return false;
				}
				return setElement(result.get(0));
			} catch (EvaluationException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Evaluates the operand from the parent's segment, or from an empty list for a root, and keeps
	 * the typed elements of the result segments. An EvaluationException ends the search and
	 * returns whatever was collected.
	 */
	public List<TypedElement> getExisting(EvaluationContext ctx) {
		List<TypedElement> result = new ArrayList<TypedElement>();
		try {
			List<IElement> list = new ArrayList<IElement>();
			if (parent != null) {
				list.add(parent.segment);
			}
			List<IElement> existing = getOperand().evaluateSegment(list, ctx);
			for (IElement tew : existing) {
				if (!(tew instanceof EvaluationResultSegment)) {
					continue;
				}
				TypedElement te = ((EvaluationResultSegment) tew).getTypedElement();
				if (te != null) {
					result.add(te);
				}
			}
		} catch (EvaluationException e) {
			// Nothing to do
		}
		return result;
	}

	/**
	 * New elements are refused when switched off or when any mapping of a live merge criterion is
	 * check-only. A missing or deleted criterion allows them.
	 */
	public boolean canCreateNewElements() {
		if(!doAllowNewRelation) {
			return false;
		}
		if(mergeCriterion == null || mergeCriterion.isDeleted()) {
			return true;
		}
		for (PropertyMapping pm : mergeCriterion.propertyMappings) {
			if(pm.checkOnly) {
				return false;
			}
		}
		return true;
	}

	public void allowNewRelation() {
		doAllowNewRelation = true;
	}

	/**
	 * Returns true only when new relations were just forbidden while an element is still held.
	 */
	public boolean switchNoNewRelationState() {
		doAllowNewRelation = !doAllowNewRelation;
		if(!doAllowNewRelation && this.hasElement()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAssignToNewCandidate() {
		if(this.assignToNew == ASSIGN_CANDIDATE) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAssignToNew() {
		if(assignToNew == DO_ASSIGN_TO_NEW) {
			return true;
		}
		return false;
	}

	public boolean isAutoAssigned() {
		return autoAssigned;
	}

	public boolean isAutoAssignCandidate() {
		if(assignToNew == ASSIGN_CANDIDATE) {
			return true;
		} else {
			return false;
		}
	}

	public void setAssignedToNew(boolean doit) {
		assignToNew = doit ? DO_ASSIGN_TO_NEW : ASSIGN_CANDIDATE;
	}

	public void unsetAssignedToNew() {
		assignToNew = NO_ASSIGN_TO_NEW;
	}

	public void setAutoAssigned(boolean value) {
		autoAssigned = value;
	}

	public boolean canUnassign() {
		// Needs a live criterion that allows new elements, plus either a real, non-empty-marked
		// element or a chosen assign-to-new.
		if (mergeCriterion != null && !mergeCriterion.isDeleted() && canCreateNewElements()
				&& (hasElement() && !EMPTY_RELATION.equals(mergeKey) && !WAS_EMPTY_RELATION.equals(mergeKey) || isAssignToNew())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean switchAssignedToNewState() {
		// Toggles only between candidate and chosen; in the not-offered state nothing changes and
		// the result is false.
		if(assignToNew != NO_ASSIGN_TO_NEW) {
			assignToNew = assignToNew == ASSIGN_CANDIDATE ? DO_ASSIGN_TO_NEW : ASSIGN_CANDIDATE;
			return true;
		} else {
			return false;
		}
	}

	public Object getTypeName() {
		return segment.getType().getName();
	}

	@Override
	public String toString() {
		return segment.toString();
	}

	/**
	 * True when the element is missing from the existing ones, when it is marked EMPTY_RELATION,
	 * or when there is no element while existing ones are found; no element and no existing ones
	 * gives false.
	 */
	public boolean isDifferent(EvaluationContext ctx) {
		IElement element = getElement();
		List<TypedElement> existing = getExisting(ctx);
		if(element != null && (!existing.contains(element) || EMPTY_RELATION.equals(mergeKey)) ||
				(element == null && !existing.isEmpty())) {
			return true;
		} else {
			return false;
		}
	}
}
