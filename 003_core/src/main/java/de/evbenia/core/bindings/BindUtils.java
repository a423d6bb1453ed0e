package de.evbenia.core.bindings;

import java.util.Collections;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Adds listeners and runs them once at once, so that they also handle the current state.
 */
public class BindUtils {

	private BindUtils() {}

	/**
	 * The listener is run with null as old value.
	 */
	public static <T> void addAndRunListener(ObservableValue<T> o, ChangeListener<? super T> l) {
		o.addListener(l);
		l.changed(o, null, o.getValue());
	}

	/**
	 * The listener is run with a change that reports all current elements as added.
	 */
	public static <E> void addAndRunListener(ObservableList<E> o, ListChangeListener<? super E> l) {
		o.addListener(l);
		l.onChanged(new ListChangeListener.Change<E>(o) {
			private int cursor = -1;

			@Override
			public boolean next() {
				return ++cursor == 0 && !o.isEmpty();
			}

			@Override
			public void reset() {
				cursor = -1;
			}

			@Override
			public int getFrom() {
				return 0;
			}

			@Override
			public int getTo() {
				return o.size();
			}

			@Override
			public List<E> getRemoved() {
				return Collections.emptyList();
			}

			@Override
			protected int[] getPermutation() {
				return new int[0];
			}
		});
	}

	/**
	 * Varargs, so that a one-parameter lambda for a list goes to the ListChangeListener form.
	 */
	public static void addAndRunListener(Observable o, InvalidationListener... listeners) {
		for (InvalidationListener l : listeners) {
			o.addListener(l);
			l.invalidated(o);
		}
	}

}
