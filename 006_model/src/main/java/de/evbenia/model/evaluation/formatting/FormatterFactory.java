package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.List;
import java.util.StringJoiner;

/**
 * Chooses the formatter for the results of a rule or property, and joins formatted results.
 */
public class FormatterFactory {

	/** Plain text output. */
	public static final IEvalResultFormatter DEFAULT = new ToStringFormatter(null);

	private FormatterFactory() {
	}

	/**
	 * The formatted elements, separated by commas.
	 */
	public static String formatText(List<? extends IElement> elements, IEvalResultFormatter formatter) {
		StringJoiner text = new StringJoiner(", ");
		for (IElement e : elements)
			text.add((formatter != null ? formatter : DEFAULT).format(e));
		return text.toString();
	}

	/**
	 * A new formatter for the results of the rule: for texts of a value list, numbers, dates or
	 * other texts. It inherits the pattern of the property the rule ends in.
	 */
	public static IEvalResultFormatter getFormatter(IOperand path) {
		IEvalResultFormatter formatter = create(path);
		PropertyDefinition pd = path != null ? path.getResultingPropDef() : null;
		if (pd != null)
			formatter.setParent(pd.getFormatter());
		return formatter;
	}

	private static IEvalResultFormatter create(IOperand path) {
		PropertyDefinition pd = path != null ? path.getResultingPropDef() : null;
		TypeDefinition td = path != null ? path.getResultingType() : null;
		if (pd != null && pd.hasValues())
			return new ToStringFormatter(pd);
		if (td == BaseTypeFactory.getIntegerType() || td == BaseTypeFactory.getDecimalType())
			return new NumberFormatter(null, td == BaseTypeFactory.getIntegerType(), false);
		if (td == BaseTypeFactory.getDateType())
			return new DateFormatter(null, false);
		return new ToStringFormatter(null);
	}

	/**
	 * The formatter of the property.
	 */
	public static IEvalResultFormatter getFormatter(PropertyDefinition pd) {
		return pd != null ? pd.getFormatter() : DEFAULT;
	}

	/**
	 * Tells whether the formatter is of the kind the results of the rule need.
	 */
	public static boolean isValidFormatter(IEvalResultFormatter formatter, IOperand path) {
		IEvalResultFormatter wanted = create(path);
		return formatter != null && formatter.getClass() == wanted.getClass()
				&& (!(formatter instanceof NumberFormatter) || ((NumberFormatter) formatter).isInteger() == ((NumberFormatter) wanted).isInteger());
	}
}
