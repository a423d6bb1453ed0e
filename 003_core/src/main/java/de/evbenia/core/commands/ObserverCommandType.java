package de.evbenia.core.commands;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;

/**
 * A command that follows an observed object: its enablement (and, if given, its toggle state) is
 * that of the boolean found on the object currently observed.
 */
public class ObserverCommandType extends CommandType {

	private final Function<JobContext, ? extends ObservableValue<?>> observed;
	private final Function<Object, ? extends ObservableValue<Boolean>> toggled;
	private final Function<Object, ? extends ObservableValue<Boolean>> enabled;

	@SuppressWarnings("unchecked")
	public <T> ObserverCommandType(Class<? extends Job> clazz, Function<JobContext, ? extends ObservableValue<T>> observed,
			Function<T, ? extends ObservableValue<Boolean>> toggled, Function<T, ? extends ObservableValue<Boolean>> enabled) {
		super(clazz);
		this.observed = observed;
		this.toggled = (Function<Object, ? extends ObservableValue<Boolean>>) toggled;
		this.enabled = (Function<Object, ? extends ObservableValue<Boolean>>) enabled;
	}

	@Override
	public void initializeContext(JobContext ctx) {
		super.initializeContext(ctx);
		ObservableValue<?> obs = observed.apply(ctx);
		if (toggled != null)
			ctx.toggled.bind(obs.flatMap(toggled).orElse(false));
		if (ctx.isEnabled() && enabled != null)
			ctx.enabled.add(obs.flatMap(enabled).orElse(false));
	}

}
