package de.evbenia.core.notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Distributes model events to the listeners registered by their owners.
 */
public class Notifier {

	private static final Map<Object, List<IEventListener>> listeners = new LinkedHashMap<>();

	private Notifier() {}

	public static synchronized void addListener(Object owner, IEventListener l) {
		listeners.computeIfAbsent(owner, o -> new ArrayList<>()).add(l);
	}

	/**
	 * Removes all listeners registered by the owner.
	 */
	public static synchronized void removeListener(Object owner) {
		listeners.remove(owner);
	}

	public static void notify(Object event) {
		List<IEventListener> copy = new ArrayList<>();
		synchronized (Notifier.class) {
			listeners.values().forEach(copy::addAll);
		}
		Event e = new Event(event);
		for (IEventListener l : copy)
			l.handleEvent(e);
	}

}
