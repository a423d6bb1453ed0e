package de.evbenia.core.facades;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Brings a list of facades in line with a list of elements.
 */
public abstract class ListRefreshHelper<E, F extends IFacade<E>> {

	public abstract F createNewFacade(E element);

	/**
	 * Afterwards facades holds one facade per element, in the order of the elements: the facade
	 * found for an element is kept and refreshed, a missing one is created. Facades of elements
	 * that are gone are removed.
	 */
	public void refresh(Collection<? extends E> elements, List<F> facades) {
		List<F> result = new ArrayList<>();
		for (E element : elements) {
			F facade = null;
			for (F f : facades) {
				if (f.getElement() == element) {
					facade = f;
					f.refresh();
					break;
				}
			}
			result.add(facade != null ? facade : createNewFacade(element));
		}
		facades.clear();
		facades.addAll(result);
	}

}
