package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.math.BigDecimal;

/**
 * A decimal number; 0 is the default.
 */
public class DecimalElement extends PrimitiveElement {

	public DecimalElement(double d) {
		super(d);
	}

	/**
	 * Converts external input, e.g. a text; input that is no number gives 0.
	 */
	public DecimalElement(Object o) {
		super(toDouble(o));
	}

	private static double toDouble(Object o) {
		try {
			return parseNumber(o);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * Reads a number from a number, an element or a text. A text may use the comma as decimal
	 * point, e.g. "2,5".
	 * @throws NumberFormatException If the input is no number.
	 */
	public static double parseNumber(Object o) throws NumberFormatException {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof IElement) {
			Object v = ((IElement) o).getValue();
			if (v instanceof Boolean) {
				return ((Boolean) v) ? 1.0 : 0.0;
			}
			return parseNumber(v);
		}
		if (o == null) {
			throw new NumberFormatException("null");
		}
		String txt = o.toString().trim();
		try {
			return Double.parseDouble(txt);
		} catch (NumberFormatException e) {
			return Double.parseDouble(txt.replace(',', '.'));
		}
	}

	/**
	 * @return The plain digits without exponent and trailing zeros, e.g. "2.5" or "3".
	 */
	@Override
	public String getStringValue() {
		return BigDecimal.valueOf((double) value).stripTrailingZeros().toPlainString();
	}

	@Override
	public boolean getBooleanValue() {
		return (double) value != 0;
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getDecimalType();
	}

	@Override
	public boolean isDefault() {
		return (double) value == 0;
	}
}
