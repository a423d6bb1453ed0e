package de.evbenia.core.utils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.function.Function;

import javafx.collections.ObservableMap;
import javafx.scene.Node;

/**
 * Finds values stored in the properties of nodes, searching from a node up through its parents.
 * At the root of a window's scene the search goes on with the node that opened the window
 * (stored under "anchorNode").
 */
public class PropertyUtil {

	private PropertyUtil() {}

	/**
	 * Returns the value stored under key at the nearest node. If none is found and the key is a
	 * class, the nearest value that is an instance of it is returned (e.g. a presenter stored
	 * under its interface).
	 */
	public static Object findPropertyValue(Node node, Object key) {
		Object value = find(node, p -> p.get(key));
		if (value == null && key instanceof Class<?> c)
			value = find(node, p -> p.values().stream().filter(c::isInstance).findFirst().orElse(null));
		return value;
	}

	/**
	 * Returns the anchor if it has the id, else the node with the id from the nearest map of nodes
	 * by id ("siblingNodes") that knows it.
	 */
	public static Node getNode(String id, Node anchor) {
		if (anchor != null && id != null && id.equals(anchor.getId()))
			return anchor;
		return (Node) find(anchor, p -> p.get("siblingNodes") instanceof Map<?, ?> nodes
				&& nodes.get(id) instanceof WeakReference<?> ref ? ref.get() : null);
	}

	private static Object find(Node node, Function<ObservableMap<Object, Object>, Object> lookup) {
		while (node != null) {
			Node next = node.getParent();
			if (node.hasProperties()) {
				Object value = lookup.apply(node.getProperties());
				if (value != null)
					return value;
				if (next == null && node.getProperties().get("anchorNode") instanceof Node anchor)
					next = anchor;
			}
			node = next;
		}
		return null;
	}

}
