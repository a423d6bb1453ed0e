/*
 * Checks that the default command manager resolves the id "testJob" to TestJob.COMMAND and runs it
 * with the given context, and returns null for an unknown id.
 */
package de.evbenia.core.commands;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CommandManagerTest {

	@Test
	void contributedCommandIsFoundAndExecuted() {
		CommandType cmd = CommandManager.getDefault().getCommandFor("testJob");
		assertSame(TestJob.COMMAND, cmd);
		JobContext ctx = new JobContext(null);
		cmd.execute(ctx);
		assertSame(ctx, TestJob.executed);
	}

	@Test
	void unknownCommandGivesNull() {
		assertNull(CommandManager.getDefault().getCommandFor("noSuchCommand"));
	}
}
