/*
 * Runs the whole program inside a test, calling Main's private run and awaitUiEnd by reflection,
 * with the instance area set to a temporary directory. The test waits until an environment exists,
 * then checks that a repoA folder was created. It then waits for the main window title to start
 * with "repoA ". Finally it requests an emergency close with restart and expects run to return
 * Main.EXIT_RESTART.
 */
package de.evbenia.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.runtime.IStartupService;
import de.evbenia.runtime.Main;
import de.evbenia.startup.StartUpManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.stage.Stage;

/**
 * Starts the program through Main (needs a display, e.g. xvfb-run).
 */
class ApplicationTest {

	@Test
	void startOpensTheRepositoryAndARestartEndsWithItsCode(@TempDir Path dir) throws Exception {
		System.setProperty("evbenia.instanceArea", dir.toString());
		// run takes the arguments, the list of startup services and a Runnable; the test passes a
		// call of awaitUiEnd as that Runnable.
		Method run = Main.class.getDeclaredMethod("run", String[].class, List.class, Runnable.class);
		Method awaitUiEnd = Main.class.getDeclaredMethod("awaitUiEnd");
		run.setAccessible(true);
		awaitUiEnd.setAccessible(true);
		List<IStartupService> services = new ArrayList<>(List.of(Application.provider()));
		// run executes on a pool thread so that the test thread can keep polling; its return value
		// becomes the exit code checked at the end.
		CompletableFuture<Object> code = CompletableFuture.supplyAsync(() -> invoke(run, new String[] { "repoA", "new" }, services,
				(Runnable) () -> invoke(awaitUiEnd)));

		waitFor(() -> StartUpManager.getDefault().getEnv() != null);
		assertTrue(Files.isDirectory(dir.resolve("repoA")));
		waitFor(() -> title().startsWith("repoA "));

		// a restart asked for through the error listeners closes the main window
		FXRunner.errorListener.emergencyClose(true);
		// The wait for shutdown is bounded at 30 seconds.
		assertEquals(Main.EXIT_RESTART, code.get(30, TimeUnit.SECONDS));
	}

	private static String title() {
		String[] title = new String[1];
		FXRunner.run(() -> {
			Stage stage = (Stage) WindowsManager.getDefault().mainWindow.getWindow();
			title[0] = stage != null ? String.valueOf(stage.getTitle()) : "";
		});
		return title[0] != null ? title[0] : "";
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 300 times, 100 ms apart (about 30 seconds), then asserts once more so that
		// a timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static Object invoke(Method method, Object... args) {
		try {
			return method.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			// Wraps reflection failures in an unchecked exception so that invoke can be called
			// inside lambdas.
			throw new IllegalStateException(e);
		}
	}
}
