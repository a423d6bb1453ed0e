package de.evbenia.model.evaluation.process;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Evaluates analysed rules on elements and writes evaluation results back into the model.
 */
public class Evaluator {

	private Evaluator() {
	}

	/**
	 * Evaluates the path for each start element; the results are joined in order.
	 */
	public static List<IElement> evaluateElements(List<IElement> starts, IOperand path, EvaluationContext ctx) throws EvaluationException {
		List<IElement> result = new ArrayList<>();
		for (IElement start : starts)
			result.addAll(evaluateElement(start, path, ctx));
		return result;
	}

	/**
	 * Evaluates the path starting at an element.
	 * 
	 * @param start
	 *            a segment, a typed element, another element a path can read (e.g. imported
	 *            fields), or null to start without element
	 * @return the results; results reached by navigation are {@link EvaluationResultSegment}s
	 */
	public static List<IElement> evaluateElement(IElement start, IOperand path, EvaluationContext ctx) throws EvaluationException {
		if (path == null)
			throw new EvaluationException(EvaluationMessage.WrongPath);
		List<IElement> input = new ArrayList<>();
		if (start != null)
			input.add(start instanceof TypedElement ? new EvaluationResultSegment((TypedElement) start) : start);
		return path.evaluatePath(input, ctx);
	}

	/**
	 * The elements related to an element through a relation.
	 */
	public static List<TypedElement> getRelated(TypedElement te, PropertyDefinition pd) throws EvaluationException {
		try {
			return PropertyHandler.getRelatedAsList(te, pd);
		} catch (InvalidArgumentException e) {
			throw new EvaluationException(EvaluationMessage.WrongPath);
		}
	}

	/**
	 * Builds the segments along the relations and the property of a path below a base segment,
	 * without changing the model. A relation with exactly one related element gets this element,
	 * one with several is marked as having multiple candidates.
	 * 
	 * @return the last segment; its parents lead back to the base
	 * @throws EvaluationException
	 *             if the path is no navigation along relations and properties
	 */
	public static EvaluationResultSegment extendElementCascade(EvaluationResultSegment base, IOperand path, EvaluationContext ctx) throws EvaluationException {
		if (path == null)
			throw new EvaluationException(EvaluationMessage.WrongPath);
		EvaluationResultSegment segment = base;
		for (IOperand op = path; op != null; op = op.getNextSegment()) {
			if (op instanceof AbstractPushThroughFunction)
				continue;
			if (!(op instanceof NavigationSegment) || ((NavigationSegment) op).var != null)
				throw new EvaluationException(EvaluationMessage.WrongPath);
			PropertyDefinition pd = op.getSegmentPropDef();
			if (pd == null) {
				if (segment == null)
					segment = new EvaluationResultSegment(null, op, null);
				continue;
			}
			if (segment == null)
				throw new EvaluationException(EvaluationMessage.WrongPath);
			TypedElement te = segment.getTypedElement();
			List<TypedElement> related = te != null && !pd.getType().isBaseType() ? getRelated(te, pd) : List.of();
			segment = new EvaluationResultSegment(segment, op, related.size() == 1 ? related.get(0) : null);
			segment.multipleCandidates = related.size() > 1;
		}
		return segment;
	}

	/**
	 * Writes a chain of segments into the model, from the top down: each element is set as value
	 * of its parent's property, or related to it.
	 * 
	 * @param segment
	 *            the last segment of the chain
	 * @param previous
	 *            for to-many relations: the related element the new one is put next to
	 * @param after
	 *            put it after the previous one (at the end without previous), else before (at
	 *            the start)
	 * @param replace
	 *            a to-many relation keeps only the new element
	 * @param createMissing
	 *            segments of a type without element get a new element
	 * @throws EvaluationException
	 *             if a value does not fit, or a missing element has several candidates
	 */
	public static void executeElementCascade(EvaluationResultSegment segment, EvaluationResultSegment previous, boolean after,
			boolean replace, boolean createMissing, EvaluationContext ctx) throws EvaluationException {
		LinkedList<EvaluationResultSegment> chain = new LinkedList<>();
		for (EvaluationResultSegment s = segment; s != null; s = s.getParent())
			chain.addFirst(s);
		TypedElement prev = previous != null ? previous.getTypedElement() : null;
		try {
			for (EvaluationResultSegment s : chain) {
				TypeDefinition td = s.getType();
				if (s.getElement() == null && createMissing && td != null && !td.isBaseType()) {
					if (s.multipleCandidates)
						throw new EvaluationException(EvaluationMessage.CannotEdit);
					s.setElement(ctx.validationCtx.getTypeManager(td).newElement());
					s.hasNewValue = true;
				}
				TypedElement owner = s.getParent() != null ? s.getParent().getTypedElement() : null;
				PropertyDefinition pd = s.getPd();
				IElement value = s.getElement();
				if (owner == null || pd == null || value == null)
					continue;
				if (pd.getType().isBaseType())
					PropertyHandler.setFieldEntry(owner, pd, value instanceof IFieldEntry ? (IFieldEntry) value : pd.adaptValue(value));
				else if (value instanceof TypedElement)
					relate(owner, pd, (TypedElement) value, prev, after, replace);
			}
		} catch (InvalidArgumentException e) {
			throw new EvaluationException(EvaluationMessage.WrongPath);
		}
	}

	/**
	 * Relates the target; in a to-many relation at the place asked for. Elements behind that place
	 * are related again in the wanted order.
	 */
	private static void relate(TypedElement owner, PropertyDefinition pd, TypedElement target, TypedElement prev,
			boolean after, boolean replace) throws InvalidArgumentException, EvaluationException {
		List<TypedElement> related = PropertyHandler.getRelatedAsList(owner, pd);
		if (!pd.isToMany() || replace) {
			for (TypedElement other : related)
				if (other != target && pd.isToMany())
					PropertyHandler.unrelate(owner, pd, other);
			PropertyHandler.setFieldEntry(owner, pd, target);
			return;
		}
		if (related.contains(target) && (prev == null || prev == target || !related.contains(prev)))
			return;
		List<TypedElement> wanted = new ArrayList<>(related);
		wanted.remove(target);
		int pos = prev != null ? wanted.indexOf(prev) : -1;
		wanted.add(pos >= 0 ? after ? pos + 1 : pos : after ? wanted.size() : 0, target);
		int same = 0;
		while (same < related.size() && related.get(same) == wanted.get(same))
			same++;
		for (int i = same; i < related.size(); i++)
			PropertyHandler.unrelate(owner, pd, related.get(i));
		for (int i = same; i < wanted.size(); i++)
			PropertyHandler.setFieldEntry(owner, pd, wanted.get(i));
	}

	/**
	 * All values a property has in the elements of its type, each once; for a relation all related
	 * elements.
	 */
	public static Collection<IElement> getAllValues(PropertyDefinition pd, ValidationContext ctx) {
		Set<IElement> values = new LinkedHashSet<>();
		for (TypedElement te : ctx.getTypeManager(pd.getOwner()).getElements()) {
			IElement value = IEntryWrapper.unwrap(te.getValueIfExist(pd));
			if (value instanceof PropertyList)
				for (IListEntry entry : ((PropertyList) value).list)
					values.add(IEntryWrapper.unwrap(entry));
			else if (value != null)
				values.add(value);
		}
		return values;
	}
}
