package de.evbenia.core.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of actions by their kind and id.
 */
public class ActionDistributor {

	private static ActionDistributor singleton;

	private final Map<Class<?>, Map<String, Object>> actions = new HashMap<>();

	public static synchronized ActionDistributor getDefault() {
		if (singleton == null)
			singleton = new ActionDistributor();
		return singleton;
	}

	public synchronized <A> void addAction(Class<A> kind, String id, A action) {
		actions.computeIfAbsent(kind, k -> new HashMap<>()).put(id, action);
	}

	/**
	 * @return the action of the kind registered under the id, or null
	 */
	public synchronized <A> A getAction(Class<A> kind, String id) {
		Map<String, Object> byId = actions.get(kind);
		return (byId == null) ? null : kind.cast(byId.get(id));
	}

}
