package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Static helpers for collections.
 */
public class CollectionsUtil {

	private CollectionsUtil() {}

	/**
	 * Runs the action once for each element the collection holds now. The action may change the
	 * collection.
	 */
	public static <T> void loopOnce(Collection<T> c, Consumer<? super T> action) {
		getArrayListCopy(c).forEach(action);
	}

	/**
	 * Returns the first non-null result of f over the elements, or null.
	 */
	public static <T, R> R search(Collection<T> c, Function<? super T, R> f) {
		for (T t : getArrayListCopy(c)) {
			R r = f.apply(t);
			if (r != null)
				return r;
		}
		return null;
	}

	public static <T> List<T> filter(Collection<T> c, Predicate<? super T> p) {
		List<T> result = new ArrayList<>();
		for (T t : getArrayListCopy(c))
			if (p.test(t))
				result.add(t);
		return result;
	}

	public static <T> ArrayList<T> getArrayListCopy(Collection<T> c) {
		return new ArrayList<>(c);
	}

	public static <T> LinkedList<T> getLinkedListCopy(Collection<T> c) {
		return new LinkedList<>(c);
	}

	/**
	 * Puts the element right after (or before) ref; an element already in the list is moved
	 * there. Without ref in the list the element is appended.
	 */
	public static <T> void add(List<T> list, T element, Object ref, boolean after) {
		list.remove(element);
		int index = list.indexOf(ref);
		if (index < 0)
			list.add(element);
		else
			list.add(after ? index + 1 : index, element);
	}

}
