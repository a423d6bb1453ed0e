package de.evbenia.model.metamodel.entities;

import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.basetypes.IBaseTypeDefinition;

import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A type of the meta model: a user type whose elements are {@link TypedElement}s with the
 * properties of {@link #propDefs}, or, in the subclasses, a base type whose values are primitive
 * elements.
 */
public class TypeDefinition extends ManagedElement implements IProtectedUnit {

	/**
	 * ID for persistence, 0 until assigned by the MetaModelManager.
	 */
	public int id;
	/**
	 * The name, observed by rules working on the type.
	 */
	public final StringProperty name = new SimpleStringProperty();
	/**
	 * Colour in the meta model editor, as text (see ColorUtil).
	 */
	public String color;
	/**
	 * Information about the purpose of the type, to be shown as tooltip.
	 */
	public String info;
	/**
	 * Address details of the modeler responsible for the type.
	 */
	public String responsible;
	/**
	 * History capturing mode of the type.
	 */
	public int history;
	/**
	 * Position in the meta model editor.
	 */
	public double x, y;
	/**
	 * The type this one depends on, null for an independent type.
	 */
	public TypeDefinition hostType;
	/**
	 * Properties and relations, in their order of display: relations first.
	 */
	public final TransactionalList<PropertyDefinition> propDefs = new TransactionalList<>();
	/**
	 * Rule giving the text that represents an element of the type.
	 */
	private String stringRep;
	/**
	 * Protector instance loaded on deployment.
	 */
	private IProtector protector;

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public String getStringRep() {
		return stringRep;
	}

	public void setStringRep(String stringRep) {
		this.stringRep = stringRep;
	}

	@Override
	public IProtector getProtector() {
		return protector;
	}

	/**
	 * @return Whether the type is one of the base types (values instead of elements).
	 */
	public boolean isBaseType() {
		return this instanceof IBaseTypeDefinition;
	}

	/**
	 * Converts a value to an entry of this type; null gives the default value.
	 */
	public IFieldEntry adaptValue(Object value) {
		return value == null ? getDefaultValue() : createEntryElement(value);
	}

	/**
	 * Creates the entry for a value that is not null. A user type takes only its own elements,
	 * anything else gives null.
	 */
	protected IFieldEntry createEntryElement(Object value) {
		return value instanceof IFieldEntry && isOfType((IFieldEntry) value) ? (IFieldEntry) value : null;
	}

	/**
	 * @return The value of an empty slot, null for user types.
	 */
	public IFieldEntry getDefaultValue() {
		return null;
	}

	public boolean isDefaultValue(IFieldEntry entry) {
		return entry == null || entry.isDefault();
	}

	/**
	 * Base types accept values of their element type, user types their own elements.
	 */
	public boolean isOfType(IFieldEntry entry) {
		return entry == null || (isBaseType() ? ((Class<?>) getElementType()).isInstance(entry.getValue()) : entry.getType() == this);
	}

	public boolean isRequiredType(IFieldEntry entry) {
		return isOfType(entry);
	}

	/**
	 * @return The class of the values of the type.
	 */
	public Type getElementType() {
		return TypedElement.class;
	}

	public void addPropDef(PropertyDefinition pd) {
		propDefs.add(pd);
	}

	public boolean containsPropDef(String name) {
		return getPropDef(name) != null;
	}

	public PropertyDefinition getPropDef(String name) {
		for (PropertyDefinition pd : propDefs) {
			if (name.equals(pd.getName())) {
				return pd;
			}
		}
		return null;
	}

	public void movePropDef(PropertyDefinition pd, int index) {
		propDefs.remove(pd);
		propDefs.add(index, pd);
	}

	/**
	 * @return The properties pointing to user types.
	 */
	public List<PropertyDefinition> getRelations() {
		return propDefs.stream().filter(pd -> !pd.getType().isBaseType()).collect(Collectors.toList());
	}

	/**
	 * @return The properties of base types.
	 */
	public List<PropertyDefinition> getSimpleProperties() {
		return propDefs.stream().filter(pd -> pd.getType().isBaseType()).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return getName();
	}
}
