package de.evbenia.core.notification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An ordered queue of listeners, held weakly so that registered keys and messages can be
 * collected. Each listener is held at most once.
 */
public class ListenerQueue {

	private final LinkedList<WeakReference<IEventListener>> listeners = new LinkedList<>();

	public synchronized void addListener(IEventListener l) {
		if (find(l) == null)
			listeners.add(new WeakReference<>(l));
	}

	/**
	 * Puts the listener in front of all others; an entry already held is moved there.
	 */
	public synchronized void addAsFirstListener(IEventListener l) {
		WeakReference<IEventListener> ref = find(l);
		if (ref == null)
			ref = new WeakReference<>(l);
		else
			listeners.remove(ref);
		listeners.addFirst(ref);
	}

	public synchronized void remove(IEventListener l) {
		listeners.remove(find(l));
	}

	/**
	 * Calls every listener in order with an event carrying data. Listeners may change the queue
	 * while it is fired.
	 */
	public void fire(Object data) {
		List<IEventListener> copy = new ArrayList<>();
		synchronized (this) {
			for (Iterator<WeakReference<IEventListener>> it = listeners.iterator(); it.hasNext();) {
				IEventListener l = it.next().get();
				if (l == null)
					it.remove();
				else
					copy.add(l);
			}
		}
		Event event = new Event(data);
		for (IEventListener l : copy)
			l.handleEvent(event);
	}

	/**
	 * Returns the reference holding l, or null. Cleared references are dropped on the way.
	 */
	private WeakReference<IEventListener> find(IEventListener l) {
		for (Iterator<WeakReference<IEventListener>> it = listeners.iterator(); it.hasNext();) {
			WeakReference<IEventListener> ref = it.next();
			IEventListener o = ref.get();
			if (o == null) {
				it.remove();
			} else if (o == l) {
				return ref;
			}
		}
		return null;
	}

}
