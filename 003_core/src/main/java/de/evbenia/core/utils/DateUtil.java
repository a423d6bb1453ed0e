package de.evbenia.core.utils;

/**
 * Static helpers for date formats.
 */
public class DateUtil {

	private DateUtil() {}

	/**
	 * A format is the default one when no own pattern is given.
	 */
	public static boolean isDefaultFormat(String format) {
		return format == null || format.isBlank();
	}

}
