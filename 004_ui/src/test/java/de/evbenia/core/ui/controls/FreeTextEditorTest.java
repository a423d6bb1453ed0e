/*
 * Checks that placing the caret at a screen point inside the left half of a character puts the
 * caret before that character.
 */
package de.evbenia.core.ui.controls;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.ui.FxToolkit;

import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class FreeTextEditorTest {

	@Test
	void clickOnTheLeftHalfOfACharacterPutsTheCaretBeforeIt() throws Exception {
		FxToolkit.start();
		assertEquals(1, (int) fx(() -> {
			FreeTextEditor editor = new FreeTextEditor();
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) editor.getNode(), 300, 100));
			stage.show();
			editor.inputField.setText("abc");
			// Layout comes first, so the skin's character bounds match the text just set.
			stage.getScene().getRoot().layout();
			Rectangle2D b = ((TextFieldSkin) editor.inputField.getSkin()).getCharacterBounds(1);
			// The point lies one pixel right of the left edge of "b", at half its height,
			// converted to screen coordinates.
			editor.setCaret(editor.inputField.localToScreen(b.getMinX() + 1, b.getMinY() + b.getHeight() / 2));
			stage.close();
			return editor.inputField.getCaretPosition();
		}));
	}
}
