/*
 * Checks that the default ContributionManager has read the test contribution file into its window,
 * menu-bar and key maps, and that the contributed commands resolve to TestJob. A second test
 * registers an error listener and starts the services. It expects the RestartException thrown by a
 * contributed Callable to reach the listener as true.
 */
package de.evbenia.core.contributions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.TestJob;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

class ContributionManagerTest {

	@Test
	void mapsAreFilledFromTheContributionFile() {
		ContributionManager mgr = ContributionManager.getDefault();

		WindowContribution window = mgr.windows.get("TestWindow");
		assertEquals("utility", window.type);
		assertTrue(window.modal);
		assertEquals("TestWindow", mgr.getWindowId(TestJob.class));

		EntryContribution menu = mgr.menuBars.get("testMenu").menubars.get(0);
		assertEquals("file", menu.key);
		EntryContribution sub = menu.entries.get(0).entries.get(0);
		assertEquals("run", sub.key);
		JobContext ctx = new JobContext(null);
		sub.getCommand().execute(ctx);
		// The menu entry hands its parameter string to the job through the context's params.
		assertEquals("a,b", TestJob.executed.params);

		KeyContribution key = mgr.keyMapping.get("root").get(0);
		assertEquals("S", key.key);
		assertEquals(TestJob.class, key.getCommand().clazz);
	}

	/**
	 * Throws a RestartException on each call, which startServices is expected to report to the
	 * error listeners as a restart.
	 */
	public static class RestartingService implements Callable<Object> {
		@Override
		public Object call() throws RestartException {
			throw new RestartException(new I18NWrapper("restart"));
		}
	}

	@Test
	void restartOfAServiceReachesTheErrorListeners() {
		List<Boolean> restarts = new ArrayList<>();
		ContributionManager.getDefault().addErrorListener(restarts::add);
		ContributionManager.getDefault().startServices(false);
		assertEquals(List.of(true), restarts);
	}
}
