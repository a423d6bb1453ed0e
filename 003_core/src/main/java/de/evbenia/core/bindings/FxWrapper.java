package de.evbenia.core.bindings;

import de.evbenia.core.jobs.FXRunner;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

/**
 * Mirrors an observable value (e.g. of the model, changed by any thread) and changes on the
 * JavaFX thread, so that controls can be bound to it. The source holds it weakly.
 */
public class FxWrapper<T> extends ObjectBinding<T> {

	private final ObservableValue<T> source;
	private T value;
	private final InvalidationListener listener;

	public FxWrapper(ObservableValue<T> source) {
		this.source = source;
		value = source.getValue();
		listener = o -> {
			T v = source.getValue();
			FXRunner.runUIorLater(() -> {
				value = v;
				invalidate();
			});
		};
		source.addListener(new WeakInvalidationListener(listener));
	}

	@Override
	protected T computeValue() {
		return value;
	}

}
