package de.evbenia.core.commands;

/**
 * A command together with the params string given by a contribution; the params are handed to
 * the context before the command initializes or executes it.
 */
public class CommandWithParams extends CommandType {

	private final CommandType cmd;
	private final String params;

	public CommandWithParams(CommandType cmd, String params) {
		super(cmd.clazz);
		this.cmd = cmd;
		this.params = params;
	}

	@Override
	public void initializeContext(JobContext ctx) {
		ctx.params = params;
		cmd.initializeContext(ctx);
	}

	@Override
	public Job execute(JobContext ctx) {
		JobContext context = (ctx != null) ? ctx : new JobContext(null);
		context.params = params;
		return cmd.execute(context);
	}

}
