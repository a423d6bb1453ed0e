/*
 * Checks fixValuesEditor on a Hyperlink. The link shows the prompt while the property is null and
 * then follows the property. A click opens a FixValueEditor window listing the provider's values,
 * and firing one passes it to the commit consumer. After unconnect, the link no longer follows the
 * property.
 */
package de.evbenia.core.ui.jobsupport;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.controls.FixValueEditor;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextEditSupportTest {

	@BeforeAll
	static void startToolkit() {
		FxToolkit.start();
	}

	@Test
	void fixValuesEditorShowsTheValueAndCommitsTheChosenOne() throws Exception {
		SimpleStringProperty shown = new SimpleStringProperty();
		List<String> committed = new ArrayList<>();
		Hyperlink link = new Hyperlink();
		TextEditSupport.IEditorBinding binding = fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(link, 200, 100));
			stage.show();
			return TextEditSupport.fixValuesEditor(link, shown, v -> List.of("one", "two"), committed::add,
					new I18NWrapper("choose"));
		});
		// shown is still null, so the link shows the prompt text "choose".
		assertEquals("choose", link.getText());
		assertEquals("one", fx(() -> {
			shown.set("one");
			return link.getText();
		}));

		FixValueEditor<?, ?> editor = fx(() -> {
			// A primary single click; the editor window is expected to exist within the same fx
			// call, since it is looked up right away.
			Event.fireEvent(link, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, true, null));
			return (FixValueEditor<?, ?>) Window.getWindows().stream().filter(w -> w instanceof FixValueEditor).findFirst().get();
		});
		fx(() -> {
			// Index 1 is "two" from the value provider's list, so exactly "two" is committed.
			editor.getItems().get(1).fire();
			return null;
		});
		assertEquals(List.of("two"), committed);

		// unconnect detaches the link from the property, so setting "two" leaves the text at
		// "one".
		assertEquals("one", fx(() -> {
			binding.unconnect();
			shown.set("two");
			return link.getText();
		}));
	}
}
