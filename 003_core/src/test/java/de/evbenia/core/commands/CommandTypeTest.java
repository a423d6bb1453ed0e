/*
 * Tests how a CommandType turns a Job class into executions and how ConditionalCommandType sets a
 * context's enabled state. ThreadJob reports the thread it ran on by completing a
 * CompletableFuture placed in the context's data. run() executes a class with or without queueing
 * and waits up to five seconds for that report, so the tests compare threads without sleeping.
 */
package de.evbenia.core.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.undo.UndoManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.Test;

class CommandTypeTest {

	public static class ThreadJob extends Job {
		@Override
		@SuppressWarnings("unchecked")
		public void execute(JobContext ctx) {
			if (ctx.data != null)
				((CompletableFuture<Thread>) ctx.data).complete(Thread.currentThread());
		}
	}

	/**
	 * With sameThread false the job runs away from the caller's thread unless the context is
	 * queued, as the last two assertions of the first test show.
	 */
	public static class BackgroundJob extends ThreadJob {
		public BackgroundJob() {
			sameThread = false;
		}
	}

	private static Thread run(Class<? extends Job> clazz, boolean queue) throws Exception {
		JobContext ctx = new JobContext(null);
		CompletableFuture<Thread> thread = new CompletableFuture<>();
		ctx.data = thread;
		ctx.queue = queue;
		Job job = new CommandType(clazz).execute(ctx);
		assertInstanceOf(clazz, job);
		return thread.get(5, TimeUnit.SECONDS);
	}

	@Test
	void executionReturnsAFreshJobOnTheRightThread() throws Exception {
		CommandType cmd = new CommandType(ThreadJob.class);
		// Each execute call creates a new job instance, also when the context is null.
		assertNotSame(cmd.execute(new JobContext(null)), cmd.execute(null));
		assertSame(Thread.currentThread(), run(ThreadJob.class, false));
		assertNotSame(Thread.currentThread(), run(BackgroundJob.class, false));
		assertSame(Thread.currentThread(), run(BackgroundJob.class, true));
	}

	@Test
	void conditionEnablesUnlessTheElementManagerRefuses() {
		SimpleBooleanProperty condition = new SimpleBooleanProperty(false);
		CommandType cmd = new ConditionalCommandType(ThreadJob.class, condition);
		JobContext ctx = new JobContext(null);
		cmd.initializeContext(ctx);
		assertFalse(ctx.isEnabled());
		condition.set(true);
		assertTrue(ctx.isEnabled());

		JobContext refused = new JobContext(null);
		refused.elementManager = new IElementManager() {
			@Override
			public UndoManager getUndoManager() {
				return null;
			}

			@Override
			public boolean isAllowed(CommandType c, JobContext x) {
				assertNotNull(x);
				// Refuses only this command, so initializeContext must consult the element manager
				// and let its refusal win over the condition.
				return c != cmd;
			}
		};
		cmd.initializeContext(refused);
		assertFalse(refused.isEnabled());
	}

}
