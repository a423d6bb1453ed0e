package de.evbenia.model.elements.process;

import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Writes property values and relations of elements. Relations are kept in step on both sides:
 * relating two elements also sets the reverse property, and a single-valued side gives up its
 * former partner. Every changed slot is sent through the Notifier as a {@link ValueChange}.
 */
public class PropertyHandler {

	/**
	 * The change of one slot of an element; as a transaction it swaps the slot back and forth.
	 */
	public static class ValueChange extends Transaction {

		public final TypedElement te;
		public final PropertyDefinition pd;
		public final IFieldEntry old;
		public final IFieldEntry value;

		ValueChange(TypedElement te, PropertyDefinition pd, IFieldEntry old, IFieldEntry value) {
			this.te = te;
			this.pd = pd;
			this.old = old;
			this.value = value;
		}

		@Override
		public void undo() {
			apply(old);
		}

		@Override
		public void redo() {
			apply(value);
		}

		private void apply(IFieldEntry v) {
			te.setPropertyInternal(pd, v);
			te.getTypeManager().markDirty();
		}
	}

	/**
	 * Sets a value: for a base-type property the (already adapted) value, null clears it; for a
	 * relation the related element is added (to-many) or replaces the former one, null unrelates
	 * all. Values of properties with history are kept with their predecessors.
	 * @throws InvalidArgumentException If a relation gets something else than an element.
	 * @throws EvaluationException If a unique property would get a value that another element has,
	 * or a mandatory one would lose its value.
	 */
	public static void setFieldEntry(TypedElement te, PropertyDefinition pd, IFieldEntry entry) throws InvalidArgumentException, EvaluationException {
		if (!pd.getType().isBaseType()) {
			if (entry == null) {
				clearPropertyList(te, pd);
			} else if (entry instanceof TypedElement) {
				link(te, pd, (TypedElement) entry);
				if (pd.reverse != null) {
					link((TypedElement) entry, pd.reverse, te);
				}
			} else {
				throw new InvalidArgumentException(pd.getPropName() + " relates elements only");
			}
			return;
		}
		IFieldEntry old = te.getValueIfExist(pd);
		if (Objects.equals(IEntryWrapper.unwrap(old), entry)) {
			return;
		}
		if (pd.unique == PropertyDefinition.UNIQUE_MANDATORY && (entry == null || entry.isDefault())) {
			throw new EvaluationException(new I18NMessage(I18NKeys.valueRequired, pd.getMsg()));
		}
		if (pd.unique != PropertyDefinition.NOT_UNIQUE && entry != null && !entry.isDefault()
				&& !te.getTypeManager().checkUnique(te, pd, entry).isEmpty()) {
			throw new EvaluationException(new I18NMessage(I18NKeys.notUnique, pd.getMsg(), entry.getStringValue()));
		}
		if (entry != null && pd.history != PropertyDefinition.HIST_NO) {
			// only the full history keeps the chain of former values
			entry = new HistoryEntry(entry, pd.history == PropertyDefinition.HIST_YES && old instanceof HistoryEntry ? (HistoryEntry) old : null);
		}
		change(te, pd, entry);
	}

	/**
	 * Unrelates the element from all elements related through the property (both sides).
	 */
	public static void clearPropertyList(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException, EvaluationException {
		for (TypedElement other : getRelatedAsList(te, pd)) {
			unrelate(te, pd, other);
		}
	}

	/**
	 * Empties the slot of the relation on this side only, e.g. after the reverse property is gone.
	 */
	public static void clearOneSideRelation(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException, EvaluationException {
		if (!getRelatedAsList(te, pd).isEmpty()) {
			change(te, pd, null);
		}
	}

	/**
	 * @return The elements related through the property, in their order.
	 * @throws InvalidArgumentException If the property is no relation.
	 */
	public static List<TypedElement> getRelatedAsList(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException {
		if (pd.getType().isBaseType()) {
			throw new InvalidArgumentException(pd.getPropName() + " is no relation");
		}
		return related(te, pd);
	}

	/**
	 * Removes the relation between the two elements, on both sides.
	 */
	public static void unrelate(TypedElement te, PropertyDefinition pd, TypedElement other) throws EvaluationException {
		unlink(te, pd, other);
		if (pd.reverse != null) {
			unlink(other, pd.reverse, te);
		}
	}

	static List<TypedElement> related(TypedElement te, PropertyDefinition pd) {
		List<TypedElement> result = new ArrayList<>();
		IElement value = IEntryWrapper.unwrap(te.getValueIfExist(pd));
		if (value instanceof PropertyList) {
			for (IListEntry e : ((PropertyList) value).list) {
				result.add((TypedElement) IEntryWrapper.unwrap(e));
			}
		} else if (value instanceof TypedElement) {
			result.add((TypedElement) value);
		}
		return result;
	}

	/**
	 * Puts other into the slot of te on this side; a single-valued slot gives up its former
	 * element, which loses its link back to te.
	 */
	private static void link(TypedElement te, PropertyDefinition pd, TypedElement other) {
		List<TypedElement> list = related(te, pd);
		if (pd.isToMany()) {
			if (!list.contains(other)) {
				list.add(other);
				change(te, pd, toList(pd, list));
			}
		} else if (list.isEmpty() || list.get(0) != other) {
			if (!list.isEmpty() && pd.reverse != null) {
				unlink(list.get(0), pd.reverse, te);
			}
			change(te, pd, other);
		}
	}

	/**
	 * Takes other out of the slot of te on this side.
	 */
	private static void unlink(TypedElement te, PropertyDefinition pd, TypedElement other) {
		List<TypedElement> list = related(te, pd);
		if (list.remove(other)) {
			change(te, pd, pd.isToMany() ? toList(pd, list) : null);
		}
	}

	private static PropertyList toList(PropertyDefinition pd, List<TypedElement> elements) {
		PropertyList pl = new PropertyList(pd.getType());
		pl.list.addAll(elements);
		return pl;
	}

	private static void change(TypedElement te, PropertyDefinition pd, IFieldEntry value) {
		ValueChange c = new ValueChange(te, pd, te.getValueIfExist(pd), value);
		c.redo();
		Notifier.notify(c);
	}
}
