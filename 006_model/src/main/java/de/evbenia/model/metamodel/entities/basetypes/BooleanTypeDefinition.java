package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

/**
 * Boolean type.
 */
public class BooleanTypeDefinition extends TypeDefinition implements IBaseTypeDefinition {

	/**
	 * Create a boolean type.
	 */
	public BooleanTypeDefinition() {
		setName("Boolean");
	}

	/**
	 * Return true.
	 */
	@Override
	public boolean isBaseType() {
		return true;
	}

	@Override
	public boolean isOfType(IFieldEntry entry) {
		if (entry == null || entry instanceof BooleanElement) {
			return true;
		}
		// allow strings "true"/"false" also:
		if (entry instanceof StringElement) {
			// Strings count as boolean only if their text is "true" or "false", in any letter
			// case, so "TRUE" passes and "yes" fails.
			return "true".equals(entry.getValue().toString().toLowerCase()) ||
			"false".equals(entry.getValue().toString().toLowerCase());
		}
		return false;
	}

	@Override
	public boolean isRequiredType(IFieldEntry element) {
		// This is stricter than isOfType: the strings "true" and "false" pass isOfType but fail
		// here.
		if (element == null || element instanceof BooleanElement) {
			return true;
		}
		return false;
	}

	@Override
	public Type getElementType() {
		return Boolean.class;
	}

	@Override
	public IFieldEntry getDefaultValue() {
		return BooleanElement.DEFAULT;
	}

	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof BooleanElement) {
			// An existing BooleanElement is returned as it is, not wrapped again.
			return (IFieldEntry) obj;
		}
		return new BooleanElement(obj);
	}

	@Override
	public IFieldEntry adaptValue(Object value) {
		if (value == null) {
			return getDefaultValue();
		}
		if (value instanceof Number) {
			// The number keeps its full double value for the zero test, so 0.7 gives true, 2.5
			// gives true, and the long 4294967296 (2^32) also gives true.
			return createEntryElement(((Number) value).doubleValue() != 0);
		}
		if (value instanceof Boolean) {
			return createEntryElement(value);
		}
		try {
			// A parsed string keeps its full double value, so "0.7" gives true and "0" gives
			// false.
			double num = DecimalElement.parseNumber(value);
			return createEntryElement(num != 0);
		} catch (NumberFormatException ef) {
			// not a number: use the value as it is
		}
		// Values that are not numbers go to the BooleanElement constructor unchanged.
		return createEntryElement(value);
	}
}
