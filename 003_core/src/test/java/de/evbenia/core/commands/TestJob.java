package de.evbenia.core.commands;

/**
 * Declared as command "testJob" in the test contributions; remembers the context it ran with.
 */
public class TestJob extends Job {

	public static final CommandType COMMAND = new CommandType(TestJob.class);

	public static JobContext executed;

	@Override
	public void execute(JobContext ctx) {
		executed = ctx;
	}
}
