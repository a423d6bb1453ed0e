/*
 * Checks that FXRunner, while marked as not started, holds back both runLater and run calls
 * without running or blocking them. Once it is marked started, it must run them in order on the FX
 * thread.
 */
package de.evbenia.core.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.ui.FxToolkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (run under xvfb-run).
 */
class FXRunnerTest {

	@Test
	void callsBeforeStartAreQueuedAndRunInOrderOnTheFxThreadAfterStart() throws Exception {
		FxToolkit.start();
		// Clears the started flag that FxToolkit.start set, so the calls below are held back.
		FXRunner.setStarted(false);
		List<String> ran = new CopyOnWriteArrayList<>();
		FXRunner.runLater(() -> ran.add("later:" + Platform.isFxApplicationThread()));
		// a waiting call does not block before the start
		FXRunner.run(() -> ran.add("wait:" + Platform.isFxApplicationThread()));
		assertTrue(ran.isEmpty());

		// Both held calls have finished by the time setStarted returns, since the list is read
		// right after it.
		FXRunner.setStarted(true);
		assertEquals(List.of("later:true", "wait:true"), ran);
	}

}
