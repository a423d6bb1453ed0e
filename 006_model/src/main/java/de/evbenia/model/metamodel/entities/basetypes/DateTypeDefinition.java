package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IPrimitiveElement;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Date type.
 */
public class DateTypeDefinition extends TypeDefinition implements IBaseTypeDefinition {

	public DateTypeDefinition() {
		setName("Date");
	}

	@Override
	public Type getElementType() {
		return Date.class;
	}

	/**
	 * @return No date.
	 */
	@Override
	public IFieldEntry getDefaultValue() {
		return new DateElement(null);
	}

	/**
	 * A text is read with the default date format; a value that gives no date results in the
	 * default value.
	 */
	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof DateElement) {
			return (IFieldEntry) obj;
		}
		if (obj instanceof IPrimitiveElement) {
			obj = ((IPrimitiveElement) obj).getValue();
		}
		if (obj instanceof String) {
			obj = DateFormatter.getDefault().parse((String) obj);
		}
		return obj instanceof Date ? new DateElement((Date) obj) : getDefaultValue();
	}
}
