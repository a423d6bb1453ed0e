package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * A truth value; false is the default.
 */
public class BooleanElement extends PrimitiveElement {

	public static final BooleanElement DEFAULT = new BooleanElement(false);

	public BooleanElement(boolean b) {
		super(b);
	}

	/**
	 * A number is true unless 0, an element gives its truth value, a text is true if it reads
	 * "true" in any letter case.
	 */
	public BooleanElement(Object o) {
		super(o instanceof Boolean ? (Boolean) o
				: o instanceof Number ? ((Number) o).doubleValue() != 0
				: o instanceof IElement ? ((IElement) o).getBooleanValue()
				: o != null && Boolean.parseBoolean(o.toString().trim()));
	}

	@Override
	public Number getNumberValue() {
		return (boolean) value ? 1 : 0;
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getBooleanType();
	}

	@Override
	public boolean isDefault() {
		return !(boolean) value;
	}
}
