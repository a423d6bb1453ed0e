/*
 * Runs the openDialog command against a shown window and checks that its first execution opens the
 * dialog, toggled and placed at the bottom right of the active area, and that its second execution
 * closes it again.
 */
package de.evbenia.core.ui.jobs;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;

import java.util.concurrent.Callable;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenDialogJobTest {

	@BeforeAll
	static void startToolkit() {
		FxToolkit.start();
	}

	/**
	 * Polls the condition on the FX thread up to 250 times, 20 ms apart, about five seconds in
	 * all, then asserts it once more.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !fx(condition); i++) {
			Thread.sleep(20);
		}
		assertTrue(fx(condition));
	}

	@Test
	void openDialogOpensTheContributedDialogAtTheActiveAreaAndTogglesIt() throws Exception {
		Region area = new Region();
		fx(() -> {
			StackPane root = new StackPane(area);
			// Top and left padding of 30 and 40 offset the area inside the window.
			root.setPadding(new Insets(30, 0, 0, 40));
			Stage stage = new Stage();
			stage.setScene(new Scene(root, 300, 200));
			stage.setX(60);
			stage.setY(50);
			stage.show();
			return stage;
		});
		GeneralUIObservables.activeArea.set(new IActivatable() {
			@Override
			public Node getNode() {
				return area;
			}

			@Override
			public JobContext getContext() {
				return null;
			}
		});

		CommandWithParams cmd = new CommandWithParams(CommandManager.getDefault().getCommandFor("openDialog"), "TestDialog");
		JobContext ctx = new JobContext(null);
		ctx.anchor = area;
		ctx.isToggleable = true;
		// Initializing the context is expected to enable it and to put the dialog into its data.
		cmd.initializeContext(ctx);
		assertTrue(ctx.isEnabled());
		TestDialog dialog = (TestDialog) ctx.data;

		cmd.execute(ctx);
		waitFor(ctx::isToggled);
		// the contribution places the dialog at the bottom right of the active area
		waitFor(() -> {
			Bounds b = area.localToScreen(area.getBoundsInLocal());
			Rectangle r = dialog.getWindowBounds();
			// The area's screen bounds are cast to int before they are compared with the dialog's
			// window rectangle.
			return r.x + r.width == (int) b.getMaxX() && r.y + r.height == (int) b.getMaxY();
		});

		// Executing the toggleable command a second time closes the dialog.
		cmd.execute(ctx);
		waitFor(() -> !ctx.isToggled() && !dialog.isVisible());
	}
}
