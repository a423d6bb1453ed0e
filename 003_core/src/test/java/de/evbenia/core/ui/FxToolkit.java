package de.evbenia.core.ui;

import de.evbenia.core.jobs.FXRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the UI tests and runs code on its thread.
 */
public class FxToolkit {

	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
			FXRunner.setStarted(true);
			started = true;
		}
	}

	/**
	 * Runs the code on the FX thread after everything queued before, and returns its result.
	 */
	public static <T> T fx(Callable<T> code) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Waits until the FX thread has run what is queued now and what that queues in turn.
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			fx(() -> null);
		}
	}
}
