package de.evbenia.core.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A map from keys to sets of values.
 */
public class MapOfSets<K, V> extends HashMap<K, Set<V>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the set of the key, created if there is none yet.
	 */
	public Set<V> getList(K key) {
		return computeIfAbsent(key, k -> new LinkedHashSet<>());
	}

	/**
	 * Returns the set of the key, or an empty set if there is none.
	 */
	public Set<V> getElements(K key) {
		Set<V> set = get(key);
		return set != null ? set : Collections.emptySet();
	}

}
