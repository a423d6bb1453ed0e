package de.evbenia.importing.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Merge key of several key columns: equal when all parts are equal in the same order.
 */
class Key {

	final List<Object> elements = new ArrayList<>();

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Key && elements.equals(((Key) obj).elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}
}
