/*
 * Checks that ContributionAdapter fills a menu bar and a label's context menu from the test
 * contributions matched by node id, and that their entries run the contributed commands. The
 * adapter runs only after the stage is shown. The test then waits for the nested menu, fires its
 * entry, raises a context menu request on the label, finds the shown ContextIconMenu window and
 * fires its first button. TestJob.executed is reset before each firing, so each assertion sees
 * only that run.
 */
package de.evbenia.core.ui.jobsupport;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.TestJob;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.menu.view.ContextIconMenu;

import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContributedMenusTest {

	@BeforeAll
	static void startToolkit() {
		FxToolkit.start();
	}

	/**
	 * Polls the condition on the FX thread up to 250 times, 20 ms apart, then asserts it once
	 * more.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !fx(condition); i++) {
			Thread.sleep(20);
		}
		assertTrue(fx(condition));
	}

	@Test
	void contributedMenuBarAndContextMenuRunTheirCommands() throws Exception {
		MenuBar bar = new MenuBar();
		bar.setId("testMenu");
		Label node = new Label("element");
		node.setId("testContext");
		// The value stored under ELEMENT_KEY is what the context menu's job later reports as its
		// primary element.
		node.getProperties().put(DynamicJobContext.ELEMENT_KEY, "element");
		fx(() -> {
			// The label is the center and the menu bar the top of the pane; both ids match test
			// contributions.
			BorderPane root = new BorderPane(node, bar, null, null, null);
			Stage stage = new Stage();
			stage.setScene(new Scene(root, 300, 200));
			stage.show();
			new ContributionAdapter(root).adaptContributions();
			return stage;
		});

		// menu "file", sub menu "more", entry "run"
		waitFor(() -> !bar.getMenus().isEmpty() && !bar.getMenus().get(0).getItems().isEmpty()
				&& !((Menu) bar.getMenus().get(0).getItems().get(0)).getItems().isEmpty());
		TestJob.executed = null;
		fx(() -> {
			((Menu) bar.getMenus().get(0).getItems().get(0)).getItems().get(0).fire();
			return null;
		});
		// "a,b" are the parameters the contributed menu entry gives its command.
		assertEquals("a,b", TestJob.executed.params);

		TestJob.executed = null;
		fx(() -> {
			// The screen coordinates 101, 102 are what the job is expected to report as clickedAt;
			// the scene coordinates 1, 2 are not.
			Event.fireEvent(node, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 1, 2, 101, 102, false, null));
			return null;
		});
		// Takes the first showing ContextIconMenu among all open windows; get fails the test if
		// none is showing.
		ContextIconMenu menu = fx(() -> (ContextIconMenu) Window.getWindows().stream()
				.filter(w -> w instanceof ContextIconMenu && w.isShowing()).findFirst().get());
		fx(() -> {
			((Button) ((HBox) menu.getItems().get(0).getGraphic()).getChildren().get(0)).fire();
			return null;
		});
		assertEquals("ctx", TestJob.executed.params);
		assertEquals("element", TestJob.executed.getPrimaryElement());
		assertEquals(new Point2D(101, 102), TestJob.executed.clickedAt);
		// After its button fires, the menu is expected to hide itself.
		waitFor(() -> !menu.isShowing());
	}
}
