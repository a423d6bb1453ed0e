/*
 * Checks that a confirmation logged from a non-FX thread blocks until the user answers it in a
 * dialog. The test starts the FX platform and creates a UserInterface so that its Logger listener
 * is registered. It logs the confirmation on a pool thread, looks for the YES button of the open
 * dialog window and fires it.
 */
package de.evbenia.workbench.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Messages shown as dialogs (needs a display, e.g. xvfb-run).
 */
class UserInterfaceTest {

	@Test
	void aConfirmationOffTheFxThreadWaitsForTheUsersAnswer() throws Exception {
		Platform.startup(() -> FXRunner.setStarted(true));
		new UserInterface();
		Message confirm = Message.createConfirmMessage(new I18NWrapper("Save the changes?"));
		CompletableFuture<Boolean> answer = CompletableFuture.supplyAsync(() -> Logger.logMessage(confirm));

		Button yes = null;
		// Searches up to 100 times, 100 ms apart, for a window whose root is a DialogPane.
		for (int i = 0; i < 100 && yes == null; i++) {
			Thread.sleep(100);
			Button[] found = new Button[1];
			FXRunner.run(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
					.forEach(w -> found[0] = (Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.YES)));
			yes = found[0];
		}
		// Before the button is clicked, the logging call must still be waiting.
		assertFalse(answer.isDone());
		Button button = yes;
		FXRunner.run(() -> button.fire());
		// For the YES answer the test expects Logger.logMessage to return true.
		assertTrue(answer.get(10, TimeUnit.SECONDS));
		assertTrue(confirm.eaten);
	}
}
