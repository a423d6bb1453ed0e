package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IPrimitiveElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

/**
 * Decimal number type.
 */
public class DecimalTypeDefinition extends TypeDefinition implements IBaseTypeDefinition, INumericTypeDefinition {

	public DecimalTypeDefinition() {
		setName("Decimal");
	}

	@Override
	public Type getElementType() {
		return Double.class;
	}

	@Override
	public IFieldEntry getDefaultValue() {
		return new DecimalElement(0.0);
	}

	/**
	 * Text that is no number gives the default value 0.
	 */
	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof DecimalElement) {
			return (IFieldEntry) obj;
		}
		Number num = toNumber(obj);
		return num != null ? new DecimalElement(num.doubleValue()) : getDefaultValue();
	}

	/**
	 * Reads a number from a number, a truth value (1 or 0), a text or an element of these.
	 * @return null if the value is no number.
	 */
	static Number toNumber(Object obj) {
		if (obj instanceof IPrimitiveElement) {
			obj = ((IPrimitiveElement) obj).getValue();
		}
		if (obj instanceof Boolean) {
			return (Boolean) obj ? 1 : 0;
		}
		try {
			return DecimalElement.parseNumber(obj);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
