/*
 * Tests two ExecutionEngine helpers, using latches rather than sleeps where possible.
 * runInNewThread must run the work on a thread other than the caller's. runCollectively must fold
 * calls made within its delay into one run, and allow one more run for calls made while a run is
 * active.
 */
package de.evbenia.core.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecutionEngineTest {

	@Test
	void runInNewThreadRunsTheWorkOnAnotherThread() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the lambda hand the worker thread back to the test.
		Thread[] worker = new Thread[1];
		ExecutionEngine.runInNewThread(() -> {
			worker[0] = Thread.currentThread();
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(worker[0] != Thread.currentThread());
	}

	@Test
	void runCollectivelyRunsWaitingCallsOnceAndQueuesOneMoreDuringARun() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch twice = new CountDownLatch(2);
		Runnable r = () -> {
			// Only the first run blocks on release, so the later calls arrive while it is still
			// running.
			if (runs.incrementAndGet() == 1) {
				running.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			twice.countDown();
		};
		// Three calls within the 100 ms delay are expected to produce a single run.
		for (int i = 0; i < 3; i++)
			ExecutionEngine.runCollectively(100, r);
		assertTrue(running.await(5, TimeUnit.SECONDS));
		// called while it runs: one more run (the delay keeps the second call ahead of that run)
		ExecutionEngine.runCollectively(100, r);
		ExecutionEngine.runCollectively(100, r);
		release.countDown();
		assertTrue(twice.await(5, TimeUnit.SECONDS));
		// Waits after the second run so that any extra run would have time to raise the count
		// above two.
		Thread.sleep(300);
		assertEquals(2, runs.get());
	}

}
