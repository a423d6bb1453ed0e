/*
 * Checks FxmlLoadHelper. A template file is split into subtrees by id, and each subtree can be
 * loaded again into a new node tree. A class without its own FXML resolves to the FXML of its
 * superclass.
 */
package de.evbenia.core.ui.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.MultilineEditor;
import de.evbenia.core.ui.controls.ProposingEditor;

import java.util.Map;
import java.util.Set;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

class FxmlLoadHelperTest {

	@Test
	void templatesAreSplitByIdAndLoadedRepeatedly() {
		FxToolkit.start();
		// templates.fxml next to the test class is expected to yield exactly the ids row and cell.
		Map<String, FxmlLoadHelper.SubTree> templates = FxmlLoadHelper
				.splitTemplates(getClass().getResource("templates.fxml"));
		assertEquals(Set.of("row", "cell"), templates.keySet());

		HBox row = (HBox) FxmlLoadHelper.loadFxml(templates.get("row"), new Object());
		// Each loadFxml builds a new node tree from the same subtree, so two loads are never the
		// same object.
		assertNotSame(row, FxmlLoadHelper.loadFxml(templates.get("row"), new Object()));
		assertEquals("row", row.getId());
		// %key texts become keys the contribution adapter binds to the language
		assertEquals("I18N_title", ((Label) row.getChildren().get(0)).getText());
	}

	@Test
	void classWithoutOwnFxmlUsesTheOneOfItsSuperclass() {
		// ProposingEditor is expected to resolve to FreeTextEditor's FXML, while MultilineEditor
		// resolves to its own.
		assertEquals(FxmlLoadHelper.getFxmlUrl(FreeTextEditor.class), FxmlLoadHelper.getFxmlUrl(ProposingEditor.class));
		assertNotEquals(FxmlLoadHelper.getFxmlUrl(FreeTextEditor.class), FxmlLoadHelper.getFxmlUrl(MultilineEditor.class));
	}
}
