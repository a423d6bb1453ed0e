package de.evbenia.core.bindings;

import de.evbenia.core.jobs.FXRunner;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ModifiableObservableListBase;
import javafx.collections.ObservableList;

/**
 * Mirrors an observable (model) list and changes on the JavaFX thread, e.g. as items of a table.
 * Changes made to the wrapper itself (like sorting) stay in the wrapper until the source changes.
 * The source holds it weakly.
 */
public class FxListWrapper<E> extends ModifiableObservableListBase<E> {

	private final List<E> elements = new ArrayList<>();
	private final ObservableList<E> source;
	private final InvalidationListener listener = o -> synchronize();

	public FxListWrapper(ObservableList<E> source) {
		this.source = source;
		elements.addAll(source);
		source.addListener(new WeakInvalidationListener(listener));
	}

	private void synchronize() {
		List<E> snapshot = new ArrayList<>(source);
		FXRunner.runUIorLater(() -> {
			beginChange();
			try {
				ListBinding.update(this, snapshot, null);
			} finally {
				endChange();
			}
		});
	}

	@Override
	public E get(int index) {
		return elements.get(index);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	protected void doAdd(int index, E element) {
		elements.add(index, element);
	}

	@Override
	protected E doSet(int index, E element) {
		return elements.set(index, element);
	}

	@Override
	protected E doRemove(int index) {
		return elements.remove(index);
	}

}
