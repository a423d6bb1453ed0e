package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The value of a to-many relation: the related elements in their order.
 */
public class PropertyList implements IFieldEntry {

	public final List<IListEntry> list = new ArrayList<>();

	private final TypeDefinition type;

	/**
	 * @param type The type of the related elements.
	 */
	public PropertyList(TypeDefinition type) {
		this.type = type;
	}

	@Override
	public Object getValue() {
		return list;
	}

	@Override
	public TypeDefinition getType() {
		return type;
	}

	@Override
	public boolean isDefault() {
		return list.isEmpty();
	}

	@Override
	public String getStringValue() {
		return list.stream().map(IElement::getStringValue).collect(Collectors.joining(", "));
	}
}
