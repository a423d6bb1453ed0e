package de.evbenia.core.bindings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableBooleanValue;

/**
 * The AND (or OR) of an own value and a changing set of boolean values, which can be added for
 * good or put and removed by a key. The own value starts neutral (true for AND, false for OR).
 */
public class MappingBooleanBinding extends BooleanBinding {

	public final Object bean;
	private final String name;
	private final boolean and;
	private boolean self;
	private final List<ObservableBooleanValue> values = new CopyOnWriteArrayList<>();
	private final Map<Object, ObservableBooleanValue> mapped = new ConcurrentHashMap<>();

	public MappingBooleanBinding(Object bean, String name, boolean and) {
		this.bean = bean;
		this.name = name;
		this.and = and;
		this.self = and;
	}

	@Override
	protected boolean computeValue() {
		boolean result = self;
		// every value is read (no short cut), so that each one tells its next change
		for (ObservableBooleanValue v : values)
			result = and ? result & v.get() : result | v.get();
		for (ObservableBooleanValue v : mapped.values())
			result = and ? result & v.get() : result | v.get();
		return result;
	}

	public void add(ObservableBooleanValue v) {
		values.add(v);
		bind(v);
		invalidate();
	}

	public void put(Object key, ObservableBooleanValue v) {
		ObservableBooleanValue old = mapped.put(key, v);
		if (old != null)
			unbind(old);
		bind(v);
		invalidate();
	}

	public void remove(Object key) {
		ObservableBooleanValue old = mapped.remove(key);
		if (old != null) {
			unbind(old);
			invalidate();
		}
	}

	public void setSelf(boolean self) {
		this.self = self;
		invalidate();
	}

	@Override
	public String toString() {
		return name + "=" + get();
	}

}
