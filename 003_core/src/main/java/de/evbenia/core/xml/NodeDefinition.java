package de.evbenia.core.xml;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Describes how one XML element maps to an object: its attributes map to fields (or bean
 * properties) of the object, its child elements to further definitions.
 * <p>
 * A child is either a wrapper element ({@link #addNode(String)}), whose content maps to the same
 * object, an object or a list of objects held by a field ({@link #addNode(String, String)}), or a
 * list of strings, each kept in one attribute of its own element
 * ({@link #addNode(String, String, String)}).
 */
public class NodeDefinition {

	public final String name;
	final Class<?> clazz;
	/** Field of the parent object holding the element's object(s); null for the root and wrappers. */
	final String field;
	/** Attribute holding the value of a string list element. */
	final String valueAttribute;
	/** XML attribute name -> field name. */
	final Map<String, String> attributes = new LinkedHashMap<>();
	final List<NodeDefinition> nodes = new LinkedList<>();

	public NodeDefinition(String name, Class<?> clazz) {
		this(name, clazz, null, null);
	}

	private NodeDefinition(String name, Class<?> clazz, String field, String valueAttribute) {
		this.name = name;
		this.clazz = clazz;
		this.field = field;
		this.valueAttribute = valueAttribute;
	}

	/**
	 * Creates the object of the root element; by default with the no-arg constructor.
	 */
	protected Object createRootInstance(Class<?> clazz) throws ReflectiveOperationException {
		return newInstance(clazz);
	}

	public void addAttribute(String name) {
		addAttribute(name, name);
	}

	public void addAttribute(String xmlName, String field) {
		attributes.put(xmlName, field);
	}

	/**
	 * @return the definition of a wrapper element whose content belongs to this node's object.
	 */
	public NodeDefinition addNode(String tag) {
		return add(new NodeDefinition(tag, clazz, null, null));
	}

	/**
	 * @param field holding one object or a collection of objects of the element; the element's
	 *            class is the field's type or the collection's type argument.
	 */
	public NodeDefinition addNode(String tag, String field) {
		Field f = findField(clazz, field);
		if (f == null) {
			throw new IllegalArgumentException(clazz.getName() + " has no field " + field);
		}
		Class<?> type = f.getType();
		if (Collection.class.isAssignableFrom(type)) {
			type = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
		}
		return add(new NodeDefinition(tag, type, field, null));
	}

	/**
	 * @param attribute of each element holding one string of the list.
	 * @param listField the field holding the collection of strings.
	 */
	public NodeDefinition addNode(String tag, String attribute, String listField) {
		return add(new NodeDefinition(tag, String.class, listField, attribute));
	}

	private NodeDefinition add(NodeDefinition node) {
		nodes.add(node);
		return node;
	}

	NodeDefinition getNode(String tag) {
		for (NodeDefinition node : nodes) {
			if (node.name.equals(tag)) {
				return node;
			}
		}
		return null;
	}

	static Object newInstance(Class<?> clazz) throws ReflectiveOperationException {
		var constructor = clazz.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	static Field findField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		return null;
	}

	/**
	 * Reads a value through its getter when there is one of the field's type (or no field at all),
	 * as the getter may compute the value to store; otherwise from the field.
	 */
	static Object getValue(Object obj, String name) throws ReflectiveOperationException {
		Field f = findField(obj.getClass(), name);
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = obj.getClass().getMethod(prefix + cap);
				if (f == null || m.getReturnType() == f.getType()) {
					m.setAccessible(true);
					return m.invoke(obj);
				}
			} catch (NoSuchMethodException e) {
				// try the next prefix
			}
		}
		if (f == null) {
			throw new NoSuchFieldException(obj.getClass().getName() + "." + name);
		}
		return f.get(obj);
	}

	/**
	 * Writes a value into the field, or through a one-argument setter when there is no field.
	 */
	static void setValue(Object obj, String name, String text) throws ReflectiveOperationException {
		Field f = findField(obj.getClass(), name);
		if (f != null) {
			f.set(obj, convert(text, f.getType()));
			return;
		}
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				m.setAccessible(true);
				m.invoke(obj, convert(text, m.getParameterTypes()[0]));
				return;
			}
		}
		throw new NoSuchFieldException(obj.getClass().getName() + "." + name);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String text, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text.trim());
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text.trim());
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text.trim());
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text.trim());
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text.trim());
		} else if (type == char.class || type == Character.class) {
			return text.charAt(0);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		}
		return text;
	}
}
