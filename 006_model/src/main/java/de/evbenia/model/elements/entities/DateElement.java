package de.evbenia.model.elements.entities;

import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.Date;

/**
 * A point in time; no date (null) is the default.
 */
public class DateElement extends PrimitiveElement {

	/**
	 * Formats the text of this value; without one the default date format is used.
	 */
	public DateFormatter formatter;

	public DateElement(Date d) {
		super(d);
	}

	@Override
	public String getStringValue() {
		return value == null ? "" : (formatter != null ? formatter : DateFormatter.getDefault()).format(value);
	}

	/**
	 * @return The milliseconds since 1970, null without a date.
	 */
	@Override
	public Number getNumberValue() {
		return value == null ? null : ((Date) value).getTime();
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getDateType();
	}

	@Override
	public boolean isDefault() {
		return value == null;
	}
}
