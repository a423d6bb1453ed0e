package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

/**
 * Whole number type.
 */
public class IntegerTypeDefinition extends TypeDefinition implements IBaseTypeDefinition, INumericTypeDefinition {

	public IntegerTypeDefinition() {
		setName("Integer");
	}

	@Override
	public Type getElementType() {
		return Integer.class;
	}

	@Override
	public IFieldEntry getDefaultValue() {
		return new IntegerElement(0);
	}

	/**
	 * Numbers are cut to whole numbers, e.g. 2.7 gives 2; text that is no number gives the
	 * default value 0.
	 */
	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof IntegerElement) {
			return (IFieldEntry) obj;
		}
		Number num = DecimalTypeDefinition.toNumber(obj);
		return num != null ? new IntegerElement(num.intValue()) : getDefaultValue();
	}
}
