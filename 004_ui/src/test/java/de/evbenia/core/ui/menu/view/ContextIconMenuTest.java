/*
 * Checks ContextIconMenuSupport. A column menu is filled when shown and shows only while its
 * predicate allows it. updateEntryEnablement drops trailing separators.
 */
package de.evbenia.core.ui.menu.view;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContextIconMenuTest {

	@BeforeAll
	static void startToolkit() {
		FxToolkit.start();
	}

	@Test
	void columnMenuIsFilledOnShowingAndShowsOnlyWhenAllowed() throws Exception {
		// An array, so that the lambda reads the value the test changes later.
		boolean[] allowed = new boolean[1];
		Label header = new Label("column");
		ContextIconMenu menu = fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(header, 200, 100));
			stage.show();
			return ContextIconMenuSupport.addContextMenu(new TreeTableColumn<>(), "testContext", x -> allowed[0]);
		});

		// While the predicate returns false, show is expected to leave the menu hidden.
		assertFalse(fx(() -> {
			menu.show(header, 50, 50);
			return menu.isShowing();
		}));
		allowed[0] = true;
		assertTrue(fx(() -> {
			menu.show(header, 50, 50);
			return menu.isShowing();
		}));
		// The first item's HBox holds one button, one per contribution for "testContext".
		assertEquals(1, fx(() -> ((HBox) menu.getItems().get(0).getGraphic()).getChildren().size()));
		fx(() -> {
			// Hidden so that the menu window does not stay open for later tests.
			menu.hide();
			return null;
		});
	}

	@Test
	void trailingSeparatorsAreDropped() throws Exception {
		MenuEntry entry = new MenuEntry(new I18NWrapper("A"));
		MenuEntry sep1 = new MenuEntry(null);
		sep1.separator = true;
		MenuEntry sep2 = new MenuEntry(null);
		sep2.separator = true;
		// Two trailing separators after entry A are expected to be removed, leaving only A.
		assertEquals(List.of(entry), fx(() -> ContextIconMenuSupport.updateEntryEnablement(new Label(), null,
				List.of(entry, sep1, sep2), false)));
	}
}
