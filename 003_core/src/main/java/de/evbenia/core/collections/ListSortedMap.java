package de.evbenia.core.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class ListSortedMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns a copy of the keys in their order; changing it leaves the map as it is.
	 */
	public List<K> keyList() {
		return new ArrayList<>(keySet());
	}

}
