package de.evbenia.core.commands;

import javafx.beans.value.ObservableValue;

/**
 * A command that is enabled while its condition is true.
 */
public class ConditionalCommandType extends CommandType {

	private final ObservableValue<Boolean> condition;

	public ConditionalCommandType(Class<? extends Job> clazz, ObservableValue<Boolean> condition) {
		super(clazz);
		this.condition = condition;
	}

	@Override
	public void initializeContext(JobContext ctx) {
		super.initializeContext(ctx);
		if (ctx.isEnabled())
			ctx.enabled.add(condition);
	}

}
