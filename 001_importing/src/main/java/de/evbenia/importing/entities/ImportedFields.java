package de.evbenia.importing.entities;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The cell values of one imported row, in column order. Column rules are evaluated on it.
 */
public class ImportedFields extends ArrayList<IElement> implements IElement {

	private static final long serialVersionUID = 1L;

	public ImportedFields() {
	}

	/**
	 * @param strings the texts of a row of delimited text
	 */
	public ImportedFields(List<String> strings) {
		for (String s : strings)
			add(new StringElement(s));
	}

	@Override
	public Object getValue() {
		return this;
	}

	/**
	 * A row has no type of the metamodel.
	 */
	@Override
	public TypeDefinition getType() {
		return null;
	}

	@Override
	public boolean isDefault() {
		return stream().allMatch(IElement::isDefault);
	}
}
