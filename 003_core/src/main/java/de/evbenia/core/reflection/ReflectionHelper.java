package de.evbenia.core.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads named values of objects by reflection.
 */
public class ReflectionHelper {

	private ReflectionHelper() {}

	/**
	 * Returns the value of the field with the given name, searched in the target's class and its
	 * super classes, or else the result of the getter (getName/isName). Null if neither can be
	 * read.
	 */
	public static Object getValue(String name, Object target) {
		if (name == null || name.isEmpty() || target == null)
			return null;
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the super class
			} catch (Exception e) {
				break;
			}
		}
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] {"get", "is"}) {
			try {
				Method m = target.getClass().getMethod(prefix + suffix);
				return m.invoke(target);
			} catch (Exception e) {
				// try the next form
			}
		}
		return null;
	}

}
