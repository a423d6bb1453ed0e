package de.evbenia.core.bindings;

import java.util.function.Supplier;

import javafx.beans.Observable;

/**
 * A binding computed by a supplier, whose dependencies can be added and removed later.
 */
public class ObjectBinding<T> extends javafx.beans.binding.ObjectBinding<T> {

	private final Supplier<T> computer;

	public ObjectBinding(Supplier<T> computer, Observable... dependencies) {
		this.computer = computer;
		super.bind(dependencies);
	}

	@Override
	protected T computeValue() {
		return computer.get();
	}

	/**
	 * Adds a dependency; the value is computed again.
	 */
	public void bind(Observable o) {
		super.bind(o);
		invalidate();
	}

	public void unbind(Observable o) {
		super.unbind(o);
		invalidate();
	}

}
