package de.evbenia.core.bindings;

import de.evbenia.core.facades.ManagedElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ModifiableObservableListBase;

/**
 * An observable list whose changes between {@link #startTransaction()} and
 * {@link #commitTransaction()} reach the listeners as one change at the commit. Transactions may
 * be nested; the outermost commit fires.
 * <p>
 * With {@link #enableNewElement(Function)} the list ends with a "new" placeholder element (the
 * new line of a table). Elements appended with {@link #add(Object)} go before it. When the
 * placeholder (a {@link ManagedElement}) is used, it stays as a normal element and a fresh
 * placeholder is appended.
 */
public class TransactionalList<E> extends ModifiableObservableListBase<E> implements INewLineList<E> {

	private final List<E> elements = new ArrayList<>();
	private final ObjectProperty<E> newElement = new SimpleObjectProperty<>(this, "newElement");
	private Function<Object, E> factory;
	private BooleanBinding empty;
	private BooleanBinding notEmpty;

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

	/**
	 * Appends the element, before the placeholder if there is one at the end.
	 */
	@Override
	public boolean add(E element) {
		add(size() - newAtEnd(), element);
		return true;
	}

	public void startTransaction() {
		beginChange();
	}

	public void commitTransaction() {
		endChange();
	}

	/**
	 * @return the last element (not the placeholder), or null
	 */
	public E peek() {
		int index = size() - 1 - newAtEnd();
		return index >= 0 ? get(index) : null;
	}

	/**
	 * Removes the last element (not the placeholder).
	 * @return the removed element, or null if there was none
	 */
	public E pop() {
		int index = size() - 1 - newAtEnd();
		return index >= 0 ? remove(index) : null;
	}

	public BooleanBinding empty() {
		if (empty == null)
			empty = Bindings.isEmpty(this);
		return empty;
	}

	public BooleanBinding notEmpty() {
		if (notEmpty == null)
			notEmpty = Bindings.isNotEmpty(this);
		return notEmpty;
	}

	/**
	 * Appends a placeholder created by the factory (which gets this list), and a fresh one each
	 * time the current one is used.
	 */
	public void enableNewElement(Function<Object, E> factory) {
		this.factory = factory;
		appendNewElement();
	}

	private void appendNewElement() {
		E element = factory.apply(this);
		if (element instanceof ManagedElement managed) {
			managed.setNew(true);
			managed.usedTrigger.addListener(t -> {
				if (newElement.get() == element)
					appendNewElement();
			});
		}
		newElement.set(element);
		add(size(), element);
	}

	public List<E> getElementsWithoutNew() {
		E placeholder = newElement.get();
		List<E> result = new ArrayList<>(elements);
		if (placeholder != null)
			result.removeIf(e -> e == placeholder);
		return result;
	}

	public boolean isEmptyExceptNew() {
		return getElementsWithoutNew().isEmpty();
	}

	public E getNewElement() {
		return newElement.get();
	}

	@Override
	public ObjectProperty<E> newElementProperty() {
		return newElement;
	}

	private int newAtEnd() {
		return !elements.isEmpty() && newElement.get() != null && elements.get(elements.size() - 1) == newElement.get() ? 1 : 0;
	}

}
