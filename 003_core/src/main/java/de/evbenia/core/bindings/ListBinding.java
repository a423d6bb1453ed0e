package de.evbenia.core.bindings;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.utils.TwoParamFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;

/**
 * Keeps a target list mirroring a source list. For each source element (passing the filter) the
 * target holds an element: one that the mapper says represents it is reused, otherwise the
 * factory creates one; without a factory the source element itself is taken. Changes are applied
 * one by one at the places they concern, so unchanged target elements stay where they are. The
 * "Fx" variants change the target on the JavaFX thread (for scene graph children, menus,
 * columns). A placeholder of a {@link INewLineList} target is kept at its end.
 */
public class ListBinding<S, T> {

	private final List<? extends S> src;
	private final List<T> target;
	private final TwoParamFunction<? super S, List<T>, ? extends T> factory;
	private final TwoParamFunction<? super S, ? super T, Boolean> mapper;
	private final Predicate<? super S> filter;
	private final boolean fx;
	private final InvalidationListener listener = o -> synchronize();
	private ObservableList<S> reverseTarget;
	private Function<? super T, ? extends S> reverse;
	private final InvalidationListener reverseListener = o -> synchronizeBack();
	private boolean updating;

	private ListBinding(List<? extends S> src, List<T> target, TwoParamFunction<? super S, List<T>, ? extends T> factory,
			TwoParamFunction<? super S, ? super T, Boolean> mapper, Predicate<? super S> filter, boolean fx) {
		this.src = src;
		this.target = target;
		this.factory = factory;
		this.mapper = mapper;
		this.filter = filter;
		this.fx = fx;
	}

	private ListBinding<S, T> start() {
		synchronize();
		((ObservableList<? extends S>) src).addListener(listener);
		return this;
	}

	public static <S, T> ListBinding<S, T> bind(ObservableList<? extends S> src, List<T> target,
			Function<? super S, ? extends T> factory, TwoParamFunction<? super S, ? super T, Boolean> mapper) {
		return new ListBinding<S, T>(src, target, of(factory), mapper, null, false).start();
	}

	/**
	 * The target holds the source elements that pass the filter.
	 */
	public static <S> ListBinding<S, S> bind(ObservableList<? extends S> src, List<S> target, Predicate<? super S> filter) {
		return new ListBinding<S, S>(src, target, null, null, filter, false).start();
	}

	public static <S> ListBinding<S, S> bind(ObservableList<? extends S> src, List<S> target) {
		return new ListBinding<S, S>(src, target, null, null, null, false).start();
	}

	public static <S, T> ListBinding<S, T> bindFx(ObservableList<? extends S> src, List<T> target,
			Function<? super S, ? extends T> factory, TwoParamFunction<? super S, ? super T, Boolean> mapper) {
		return new ListBinding<S, T>(src, target, of(factory), mapper, null, true).start();
	}

	/**
	 * The factory also gets the target list.
	 */
	public static <S, T> ListBinding<S, T> bindFx(ObservableList<? extends S> src, List<T> target,
			TwoParamFunction<? super S, ? super List<T>, ? extends T> factory,
			TwoParamFunction<? super S, ? super T, Boolean> mapper) {
		return new ListBinding<S, T>(src, target, factory::apply, mapper, null, true).start();
	}

	public static <S, T> ListBinding<S, T> bindFx(ObservableList<? extends S> src, List<T> target,
			Function<? super S, ? extends T> factory, TwoParamFunction<? super S, ? super T, Boolean> mapper,
			Predicate<? super S> filter) {
		return new ListBinding<S, T>(src, target, of(factory), mapper, filter, true).start();
	}

	/**
	 * The target holds the source elements themselves, taken as T.
	 */
	public static <S, T> ListBinding<S, T> bindFx(ObservableList<? extends S> src, List<T> target) {
		return new ListBinding<S, T>(src, target, null, null, null, true).start();
	}

	/**
	 * Like {@link #bindFx(ObservableList, List, Function, TwoParamFunction)}, and changes of the
	 * target (e.g. columns moved by the user) are taken back into the source, each target element
	 * giving its source element by reverse.
	 */
	public static <S, T> ListBinding<S, T> bindBidirectionalFx(ObservableList<S> src, ObservableList<T> target,
			Function<? super S, ? extends T> factory, TwoParamFunction<? super S, ? super T, Boolean> mapper,
			Function<? super T, ? extends S> reverse) {
		ListBinding<S, T> binding = new ListBinding<S, T>(src, target, of(factory), mapper, null, true);
		binding.reverseTarget = src;
		binding.reverse = reverse;
		target.addListener(binding.reverseListener);
		return binding.start();
	}

	/**
	 * Makes the target mirror the source once, with new elements from the factory.
	 */
	public static <S, T> void fill(List<? extends S> src, List<? super T> target, Function<? super S, ? extends T> factory) {
		fill(src, target, factory, null, null);
	}

	/**
	 * Makes the target mirror the source once, reusing the target elements the mapper accepts.
	 */
	@SuppressWarnings("unchecked")
	public static <S, T> void fill(List<? extends S> src, List<? super T> target, Function<? super S, ? extends T> factory,
			TwoParamFunction<? super S, ? super T, Boolean> mapper, Predicate<? super S> filter) {
		new ListBinding<S, T>(src, (List<T>) target, of(factory), mapper, filter, false).apply(src);
	}

	public void unbind() {
		((ObservableList<? extends S>) src).removeListener(listener);
		if (reverseTarget != null)
			((ObservableList<T>) target).removeListener(reverseListener);
	}

	/**
	 * Brings the target up to date with the source, e.g. after the filter's criteria changed.
	 */
	public void synchronize() {
		if (fx) {
			List<S> snapshot = new ArrayList<>(src);
			FXRunner.runUIorLater(() -> apply(snapshot));
		} else {
			apply(src);
		}
	}

	@SuppressWarnings("unchecked")
	private void apply(List<? extends S> source) {
		if (updating)
			return;
		updating = true;
		try {
			T placeholder = target instanceof INewLineList ? ((INewLineList<T>) target).newElementProperty().get() : null;
			List<T> old = new ArrayList<>(target);
			old.removeIf(t -> t == placeholder);
			List<T> result = new ArrayList<>();
			for (S s : source) {
				if (filter == null || filter.test(s))
					result.add(factory == null ? (T) s : find(s, old));
			}
			update(target, result, placeholder);
		} finally {
			updating = false;
		}
	}

	private T find(S s, List<T> old) {
		if (mapper != null) {
			for (Iterator<T> it = old.iterator(); it.hasNext();) {
				T t = it.next();
				if (mapper.apply(s, t)) {
					it.remove();
					return t;
				}
			}
		}
		return factory.apply(s, target);
	}

	private static <S, T> TwoParamFunction<S, List<T>, T> of(Function<? super S, ? extends T> factory) {
		return factory != null ? (s, list) -> factory.apply(s) : null;
	}

	private void synchronizeBack() {
		if (updating)
			return;
		updating = true;
		try {
			List<S> result = new ArrayList<>();
			for (T t : target)
				result.add(reverse.apply(t));
			update(reverseTarget, result, null);
		} finally {
			updating = false;
		}
	}

	/**
	 * Changes list to hold the elements of result in their order (compared by identity), moving,
	 * inserting and removing single elements. keep (if in the list) stays behind them.
	 */
	static <X> void update(List<X> list, List<X> result, X keep) {
		TransactionalList<X> tl = list instanceof TransactionalList ? (TransactionalList<X>) list : null;
		if (tl != null)
			tl.startTransaction();
		try {
			for (int i = 0; i < result.size(); i++) {
				X x = result.get(i);
				if (i < list.size() && list.get(i) == x)
					continue;
				for (int j = i + 1; j < list.size(); j++) {
					if (list.get(j) == x) {
						list.remove(j);
						break;
					}
				}
				list.add(i, x);
			}
			for (int i = list.size() - 1; i >= result.size(); i--) {
				if (list.get(i) != keep)
					list.remove(i);
			}
		} finally {
			if (tl != null)
				tl.commitTransaction();
		}
	}

}
