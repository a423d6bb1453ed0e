package de.evbenia.core.bindings;

import de.evbenia.core.jobs.FXRunner;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A two-way proxy of a (model) property: it follows the source on the JavaFX thread, and values
 * set on it are set on the source. The source holds it weakly.
 */
public class FxProperty<T> extends SimpleObjectProperty<T> {

	private final Property<T> source;
	private final InvalidationListener listener;

	public FxProperty(Property<T> source) {
		super(source.getValue());
		this.source = source;
		listener = o -> {
			T v = source.getValue();
			FXRunner.runUIorLater(() -> super.set(v));
		};
		source.addListener(new WeakInvalidationListener(listener));
	}

	@Override
	public void set(T value) {
		source.setValue(value);
		super.set(source.getValue());
	}

}
