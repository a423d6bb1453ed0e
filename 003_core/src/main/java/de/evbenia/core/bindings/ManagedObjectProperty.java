package de.evbenia.core.bindings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;

/**
 * An object property whose listeners can also observe a field of the current value (e.g. the
 * name of the referenced type). Such listeners move along when the value is replaced.
 */
public class ManagedObjectProperty<T> extends SimpleObjectProperty<T> {

	private record FieldListener<T>(Function<T, Observable> field, InvalidationListener listener) {}

	private final List<FieldListener<T>> fieldListeners = new ArrayList<>();
	private T observed;

	/**
	 * Calls l whenever the field of the current value changes.
	 */
	public void addPropertyInvalidationListener(Function<T, Observable> field, InvalidationListener l) {
		fieldListeners.add(new FieldListener<>(field, l));
		if (observed != null)
			field.apply(observed).addListener(l);
	}

	@Override
	protected void invalidated() {
		T value = get();
		if (value != observed) {
			for (FieldListener<T> fl : fieldListeners) {
				if (observed != null)
					fl.field().apply(observed).removeListener(fl.listener());
				if (value != null)
					fl.field().apply(value).addListener(fl.listener());
			}
			observed = value;
		}
	}

}
