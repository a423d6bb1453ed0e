/*
 * Text base type that turns any value other than null into a StringElement, keeping one that
 * already is a StringElement, with the empty text as default; the image and controlled path types
 * take this behaviour over unchanged.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

/**
 * Text type.
 */
public class StringTypeDefinition extends TypeDefinition implements IBaseTypeDefinition {

	public StringTypeDefinition() {
		setName("String");
	}

	@Override
	public Type getElementType() {
		return String.class;
	}

	@Override
	public IFieldEntry getDefaultValue() {
		return new StringElement("");
	}

	/**
	 * Any value becomes its text; an element gives its own text, e.g. a formatted date.
	 */
	@Override
	protected IFieldEntry createEntryElement(Object obj) {
		if (obj instanceof StringElement) {
			// Returned as is, not copied, so adapting an entry of this type gives back the same
			// object.
			return (IFieldEntry) obj;
		}
		// Reached through adaptValue, obj is never null, since null gives the default value there;
		// other objects use toString, e.g. an Integer 5 gives "5".
		return new StringElement(obj instanceof IElement ? ((IElement) obj).getStringValue() : obj.toString());
	}
}
