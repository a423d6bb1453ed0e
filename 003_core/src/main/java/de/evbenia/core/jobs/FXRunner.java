/*
 * Dispatches Runnables to the JavaFX application thread, either waiting for completion or queued
 * for later, and buffers every request made before setStarted(true), replaying them in order once
 * started. For waiting calls, Runner captures any throwable on the FX thread, and run rethrows it
 * to the caller as a RuntimeException. Failures with the exit flag set, or the toolkit reporting
 * that it has exited, switch back to the not-started state and ask errorListener for an emergency
 * close.
 */
package de.evbenia.core.jobs;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.services.IErrorListener;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

public class FXRunner {

	public static final int NONE = 0;
	public static final int FX_DIRECT = 1;
	/**
	 * run(Runnable, int) treats any value other than NONE and FX_DIRECT, this one included, as a
	 * queued run.
	 */
	public static final int FX_DELAYED = 3;

	public static IErrorListener errorListener;
	private static volatile boolean started;

	/**
	 * The buffer is swapped under the lock but replayed outside it, so replayed waiting runs do
	 * not hold the class lock. Calls arriving during the replay already see started and may
	 * overtake buffered ones. Setting false keeps the buffer.
	 */
	public static void setStarted(boolean started) {
		List<Tripple> replay;
		synchronized (FXRunner.class) {
			FXRunner.started = started;
			replay = waiting;
			if (started) {
				waiting = new LinkedList<>();
			}
		}
		if (started) {
			for (Tripple t : replay) {
				run(t.r, t.wait, t.exit);
			}
		}
	}
	
	private static List<Tripple> waiting = new LinkedList<>();
	public static void run(Runnable r, int inFxThread) {
		if (inFxThread == NONE) {
			r.run();
		} else if (inFxThread == FX_DIRECT) {
			run(r);
		} else {
			runLater(r);
		}
	}

	public static void run(Runnable r) {
		run(r, true, false);
	}

	/**
	 * On the FX thread this runs immediately; on any other thread it is queued without waiting.
	 */
	public static void runUIorLater(Runnable r) {
		run(r, Platform.isFxApplicationThread(), false);
	}

	public static void runLater(Runnable r) {
		run(r, false, false);
	}
	
	public static void run(Runnable r, boolean wait, boolean exit) {
		if (started) {
			Runner runnable = null;
			try {
				// Running directly when already on the FX thread avoids waiting for a queued
				// action that this same thread would have to execute.
				if (wait && Platform.isFxApplicationThread()) {
					r.run();
				} else {
					runnable= getRunnable(r, !wait, exit);
					if (wait) {
						runAndWait(runnable);
					} else {
						Platform.runLater(runnable);
					}
				}
			} catch (Exception e) {
				checkEmergencyClose(e, exit, !wait);
				throw new RuntimeException(e);
			}
			// runnable stays null when the action ran directly, whose exceptions were already
			// handled by the catch above.
			if (runnable != null && wait) {
				if (runnable.e instanceof RuntimeException)
					throw (RuntimeException) runnable.e;
				if (runnable.e != null)
					throw new RuntimeException(runnable.e);
			}
		} else {
			// Re-checks under the lock because setStarted may have flipped the flag after the
			// unlocked read; in that case the recursive call takes the started branch.
			synchronized (FXRunner.class) {
				if (!started) {
					waiting.add(new Tripple(r, wait, exit));
					return;
				}
			}
			run(r, wait, exit);
		}
	}

	private static class Tripple {
		Runnable r;
		boolean wait;
		boolean exit;
		public Tripple(Runnable r, boolean wait, boolean exit) {
			this.r = r;
			this.wait = wait;
			this.exit = exit;
		}
	}
	
	private static Runner getRunnable(Runnable r, boolean later, boolean exit) {
		return new Runner(r, later, exit);
	}

	/**
	 * Field e is written on the FX thread and read by the waiting caller after runAndWait returns.
	 */
	private static class Runner implements Runnable {
		private Runnable r;
		private boolean later;
		private boolean exit;
		private Throwable e;
		public Runner(Runnable r, boolean later, boolean exit) {
			this.r = r;
			this.later = later;
			this.exit = exit;
		}
		@Override
		public void run() {
			try {
				r.run();
			} catch (Throwable e) {
				checkEmergencyClose(e, exit, later);
				this.e = e;
			}
		}
	}

	/**
	 * Only queued runs are logged here, because waited runs rethrow to their caller. Resetting
	 * started makes later calls buffer instead of reaching a toolkit that is gone.
	 */
	private static void checkEmergencyClose(Throwable e, boolean exit, boolean later) {
		if (later) {
			Logger.logInternalError(FXRunner.class, "Problem running the application.", e);
		}
		if (errorListener != null && 
				(exit || 
						((e instanceof IllegalStateException) && "Toolkit has exited".equals(e.getMessage())))) {
			started = false;
			errorListener.emergencyClose(false);
		}
	}

	public static void runAndWait(Runnable action) {
		if (action == null) {
			throw new NullPointerException("action");
		}
		// run synchronously on JavaFX thread
		if (Platform.isFxApplicationThread()) {
			action.run();
			return;
		}

		// queue on JavaFX thread and wait for completion
		final CountDownLatch doneLatch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				action.run();
			} finally {
				// Counting down in finally releases the waiting thread even when the action
				// throws.
				doneLatch.countDown();
			}
		});

		try {
			// An interrupt ends the wait early, while the action may still be pending on the FX
			// thread.
			doneLatch.await();
		} catch (InterruptedException e) {
			// ignore exception
		}
	}

}
