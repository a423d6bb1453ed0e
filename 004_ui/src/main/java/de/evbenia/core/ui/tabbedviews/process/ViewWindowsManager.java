package de.evbenia.core.ui.tabbedviews.process;

import de.evbenia.core.ui.tabbedviews.view.IViewArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows the views. A view counts as open while it is part of a showing window; views no longer
 * referenced elsewhere are forgotten.
 */
public class ViewWindowsManager {

	private static final ViewWindowsManager instance = new ViewWindowsManager();

	private final Set<IViewArea> views = Collections.newSetFromMap(new WeakHashMap<>());

	public static ViewWindowsManager getDefault() {
		return instance;
	}

	public synchronized void addView(IViewArea view) {
		views.add(view);
	}

	/**
	 * @param type the type of elements
	 * @return the open views that show elements of the type
	 */
	public synchronized List<IViewArea> findViewsThatShow(Object type) {
		List<IViewArea> result = new ArrayList<>();
		for (IViewArea view : views) {
			if (view.isVisible() && view.showsElement(type)) {
				result.add(view);
			}
		}
		return result;
	}
}
