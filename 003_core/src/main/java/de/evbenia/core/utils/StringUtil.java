package de.evbenia.core.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Static helpers for strings.
 */
public class StringUtil {

	/**
	 * The line break used in texts of the program (JavaFX text controls use it too).
	 */
	public static final String CRLF = "\n";

	private StringUtil() {}

	/**
	 * Joins the string forms of the parts with the separator; null parts give "null".
	 */
	public static String join(Collection<?> parts, String separator) {
		return parts.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	public static String join(Object[] parts, String separator) {
		return join(Arrays.asList(parts), separator);
	}

	public static String firstUpperCase(String s) {
		if (s == null || s.isEmpty())
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static String decapitalize(String s) {
		if (s == null || s.isEmpty())
			return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * Converts Windows ("\r\n") and old Mac ("\r") line breaks to {@link #CRLF}.
	 */
	public static String normalizeLineBreaks(String s) {
		if (s == null)
			return null;
		return s.replace("\r\n", CRLF).replace("\r", CRLF);
	}

}
