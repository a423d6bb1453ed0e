package de.evbenia.core.bindings;

import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleObjectProperty;

/**
 * An object property that also tells its listeners when a field of its value changes (e.g. the
 * visibility of the referenced headline).
 */
public class FieldObservingObjectProperty<T> extends SimpleObjectProperty<T> {

	private final Function<T, Observable> field;
	private final InvalidationListener fieldListener = o -> fireValueChangedEvent();
	private final InvalidationListener registered;
	private T observed;

	/**
	 * @param weak true if the field shall hold its listener weakly, so that it does not keep this
	 *             property alive
	 */
	public FieldObservingObjectProperty(Function<T, Observable> field, boolean weak) {
		this.field = field;
		registered = weak ? new WeakInvalidationListener(fieldListener) : fieldListener;
	}

	@Override
	protected void invalidated() {
		T value = get();
		if (value != observed) {
			if (observed != null)
				field.apply(observed).removeListener(registered);
			if (value != null)
				field.apply(value).addListener(registered);
			observed = value;
		}
	}

}
