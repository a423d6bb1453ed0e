package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.model.elements.entities.IElement;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Formats and parses dates by a pattern of {@link SimpleDateFormat}. Without an own pattern the
 * parent's applies, else the medium date format of the user interface's language.
 */
public class DateFormatter implements IEvalResultFormatter {

	private static DateFormatter deflt;

	private DateFormatter parent;

	private BooleanExpression enablement;

	private SimpleDateFormat format;

	/**
	 * The own pattern, empty if there is none. A pattern that cannot be used, or that equals the
	 * inherited one, is stored as empty.
	 */
	public final StringProperty patternProperty = new SimpleStringProperty("") {
		@Override
		public void set(String pattern) {
			pattern = pattern == null ? "" : pattern.trim();
			if (!isGoodFormat(pattern) || pattern.equals(getInheritedPattern()))
				pattern = "";
			super.set(pattern);
		}
	};

	/** The pattern that applies while there is no own one. */
	public final StringBinding defaultFormat = Bindings.createStringBinding(this::getInheritedPattern, I18NMessages.language);

	public DateFormatter(String pattern, boolean temporary) {
		setPattern(pattern);
	}

	public DateFormatter(String pattern, boolean temporary, BooleanExpression enablement) {
		this.enablement = enablement;
		setPattern(pattern);
	}

	/**
	 * The shared formatter with the default pattern, for output only.
	 */
	public static synchronized DateFormatter getDefault() {
		if (deflt == null)
			deflt = new DateFormatter(null, false);
		return deflt;
	}

	/**
	 * Tells whether the text is a usable date pattern.
	 */
	public boolean isGoodFormat(String pattern) {
		if (pattern == null || pattern.isBlank())
			return false;
		try {
			new SimpleDateFormat(pattern);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private String getInheritedPattern() {
		if (parent != null)
			return parent.getEffectivePattern();
		return ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(I18NMessages.getLanguage())))
				.toPattern();
	}

	private String getEffectivePattern() {
		return isDefaultPattern() ? getInheritedPattern() : getPattern();
	}

	@Override
	public DateFormatter getCopy() {
		return new DateFormatter(getPattern(), false);
	}

	@Override
	public void setParent(IEvalResultFormatter parent) {
		this.parent = (DateFormatter) parent;
		defaultFormat.invalidate();
	}

	@Override
	public String getPattern() {
		return patternProperty.get();
	}

	@Override
	public void setPattern(String pattern) {
		patternProperty.set(pattern);
	}

	@Override
	public boolean isDefaultPattern() {
		return getPattern().isEmpty();
	}

	@Override
	public String getVisiblePattern() {
		return isDefaultPattern() && parent == null ? getInheritedPattern() : getPattern();
	}

	@Override
	public void editPattern(String pattern) {
		patternProperty.set(pattern);
	}

	@Override
	public void addListener(InvalidationListener listener) {
		patternProperty.addListener(listener);
	}

	@Override
	public void removeListener(InvalidationListener listener) {
		patternProperty.removeListener(listener);
	}

	@Override
	public BooleanExpression enablement() {
		return enablement;
	}

	/**
	 * The format for the pattern in force, made anew when the pattern changed.
	 */
	private SimpleDateFormat getFormat() {
		String pattern = getEffectivePattern();
		if (format == null || !format.toPattern().equals(pattern))
			format = new SimpleDateFormat(pattern);
		return format;
	}

	/**
	 * The default value of a date property shows as empty text.
	 */
	@Override
	public String format(IElement element) {
		return element == null || element.isDefault() ? "" : format(element.getValue());
	}

	@Override
	public synchronized String format(Object value) {
		if (value instanceof IElement)
			return format((IElement) value);
		if (value instanceof Date)
			return getFormat().format((Date) value);
		return value != null ? value.toString() : "";
	}

	/**
	 * Empty text gives null; text not matching the pattern is returned as it is.
	 */
	@Override
	public synchronized Object parse(String text) {
		if (text == null || text.isBlank())
			return null;
		try {
			return getFormat().parse(text.trim());
		} catch (ParseException e) {
			return text.trim();
		}
	}
}
