package de.evbenia.core.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A map from keys to lists of values.
 */
public class MapOfLists<K, V> extends HashMap<K, List<V>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the list of the key, created if there is none yet.
	 */
	public List<V> getList(K key) {
		return computeIfAbsent(key, k -> new ArrayList<>());
	}

	/**
	 * Returns the list of the key, or an empty list if there is none.
	 */
	public List<V> getElements(K key) {
		List<V> list = get(key);
		return list != null ? list : Collections.emptyList();
	}

	public void addElement(K key, V value) {
		getList(key).add(value);
	}

	public Object[] keyList() {
		return keySet().toArray();
	}

}
