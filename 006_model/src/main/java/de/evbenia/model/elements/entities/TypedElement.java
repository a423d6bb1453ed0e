package de.evbenia.model.elements.entities;

import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * One object of a user type, keyed by its primary key within its {@link TypeManager}. It holds a
 * slot per property that has a value: a base-type value, a related element, or a
 * {@link PropertyList} of related elements. Writing through {@link #setPropertyInternal} touches
 * this slot only; {@link de.evbenia.model.elements.process.PropertyHandler} keeps reverse
 * relations in step.
 */
public class TypedElement implements IFieldEntry, IListEntry {

	public int pk;

	private final TypeManager tm;

	private final Map<PropertyDefinition, IFieldEntry> values = new HashMap<>();

	public TypedElement(TypeManager tm) {
		this.tm = tm;
	}

	public TypeManager getTypeManager() {
		return tm;
	}

	@Override
	public TypeDefinition getType() {
		return tm.getType();
	}

	/**
	 * @return The element itself, e.g. as the value of a list entry.
	 */
	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	/**
	 * @return The content of the slot as stored (maybe wrapped), null if it is empty.
	 */
	public synchronized IFieldEntry getValueIfExist(PropertyDefinition pd) {
		return values.get(pd);
	}

	/**
	 * @return The value of the property, the default value of its type if the slot is empty.
	 */
	public Object getProperty(PropertyDefinition pd) {
		IElement e = IEntryWrapper.unwrap(getValueIfExist(pd));
		return e != null ? e : pd.getType().getDefaultValue();
	}

	/**
	 * Puts an empty list into the slot of the property.
	 */
	public synchronized PropertyList newPropertyList(PropertyDefinition pd) {
		PropertyList pl = new PropertyList(pd.getType());
		values.put(pd, pl);
		return pl;
	}

	/**
	 * Sets the slot of the property; null empties it.
	 */
	public synchronized void setPropertyInternal(PropertyDefinition pd, IFieldEntry value) {
		if (value == null) {
			values.remove(pd);
		} else {
			values.put(pd, value);
		}
	}

	/**
	 * The caption: the value of the primary property, else of the first base-type property.
	 */
	@Override
	public String getStringValue() {
		PropertyDefinition caption = null;
		for (PropertyDefinition pd : getType().getSimpleProperties()) {
			if (caption == null || pd.primary && !caption.primary) {
				caption = pd;
			}
		}
		return caption == null ? "" : ((IElement) getProperty(caption)).getStringValue();
	}

	/**
	 * Elements are ordered by their keys; against other values the texts decide.
	 */
	@Override
	public int compareTo(IElement o) {
		return o instanceof TypedElement ? Integer.compare(pk, ((TypedElement) o).pk) : getStringValue().compareTo(o.getStringValue());
	}

	@Override
	public String toString() {
		return getType().getName() + "[" + pk + "]";
	}
}
