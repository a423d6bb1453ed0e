package de.evbenia.core.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

/**
 * A command that is enabled while the supplied observable holds a value (or, inverted, while it
 * holds none). The observable is supplied lazily, when a context is initialized.
 */
public class ExistenceCommandType extends CommandType {

	/** Applied to every context after its initialization. */
	public Consumer<JobContext> furthermore;

	private final Supplier<? extends ObservableValue<?>> observable;
	private final boolean toggleable;
	private final boolean inverse;

	public ExistenceCommandType(Class<? extends Job> clazz, Supplier<? extends ObservableValue<?>> observable, boolean toggleable) {
		this(clazz, observable, toggleable, false);
	}

	/**
	 * @param inverse true: enabled while the observable holds no value
	 */
	public ExistenceCommandType(Class<? extends Job> clazz, Supplier<? extends ObservableValue<?>> observable, boolean toggleable, boolean inverse) {
		super(clazz);
		this.observable = observable;
		this.toggleable = toggleable;
		this.inverse = inverse;
	}

	@Override
	public void initializeContext(JobContext ctx) {
		super.initializeContext(ctx);
		ctx.isToggleable = toggleable;
		if (ctx.isEnabled()) {
			ObservableValue<?> obs = observable.get();
			ctx.enabled.add(Bindings.createBooleanBinding(() -> (obs.getValue() != null) != inverse, obs));
		}
		if (furthermore != null)
			furthermore.accept(ctx);
	}

}
