package de.evbenia.core.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple event source: listeners are told when something changed, and the data travels with
 * the event. Listeners may also write data back ({@link #setData(Object)}), which the firing
 * call returns.
 */
public class ChangeTrigger<T> {

	@FunctionalInterface
	public interface Listener<T> {
		void changed(ChangeTrigger<T> trigger);
	}

	private final List<Listener<T>> listeners = new ArrayList<>();
	private final List<WeakReference<Listener<T>>> weakListeners = new ArrayList<>();
	private T data;

	public synchronized void addListener(Listener<T> l) {
		listeners.add(l);
	}

	/**
	 * The trigger holds this listener weakly, so it does not keep the listener's owner alive.
	 */
	public synchronized void addWeakListener(Listener<T> l) {
		weakListeners.add(new WeakReference<>(l));
	}

	public synchronized void removeListener(Listener<T> l) {
		listeners.remove(l);
		weakListeners.removeIf(r -> r.get() == null || r.get() == l);
	}

	/**
	 * Tells all listeners with the current data.
	 * @return the data after the listeners ran
	 */
	public T changed() {
		for (Listener<T> l : getListeners())
			l.changed(this);
		return getData();
	}

	/**
	 * Tells all listeners; with last true the trigger is finished (e.g. its owner closed) and
	 * drops all listeners afterwards.
	 */
	public T changed(boolean last) {
		T result = changed();
		if (last) {
			synchronized (this) {
				listeners.clear();
				weakListeners.clear();
			}
		}
		return result;
	}

	public T changed(T data) {
		setData(data);
		return changed();
	}

	public synchronized T getData() {
		return data;
	}

	public synchronized void setData(T data) {
		this.data = data;
	}

	private synchronized List<Listener<T>> getListeners() {
		List<Listener<T>> result = new ArrayList<>(listeners);
		weakListeners.removeIf(r -> r.get() == null);
		for (WeakReference<Listener<T>> r : weakListeners) {
			Listener<T> l = r.get();
			if (l != null)
				result.add(l);
		}
		return result;
	}

}
