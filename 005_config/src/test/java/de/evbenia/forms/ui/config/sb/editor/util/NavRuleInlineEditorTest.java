/*
 * Opens an inline rule-editing session on the inner label of a FormFixture form, with a commit
 * callback that refuses the first commit. It checks the field the editor installs on the label. It
 * then checks that the session survives the refused commit and ends through the EditorController
 * once a later commit is accepted.
 */
package de.evbenia.forms.ui.config.sb.editor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.forms.ui.config.control.FormFixture;
import de.evbenia.forms.ui.config.sb.editor.EditorController;
import de.evbenia.model.ui.rule.view.NavRuleField;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class NavRuleInlineEditorTest {

	@Test
	void theSessionEndsOnceACommitIsAccepted() throws Exception {
		FormFixture form = new FormFixture();
		FormFixture.RuleLabel label = (FormFixture.RuleLabel) form.inner.getSceneGraphObject();
		EditorController editorController = new EditorController();
		List<String> commits = new ArrayList<>();
		// The stage and the session must be built on the JavaFX application thread; this future
		// lets the test thread wait, for at most 10 seconds, until that is done.
		CompletableFuture<Void> started = new CompletableFuture<>();
		Platform.runLater(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new VBox(label), 200, 100));
			stage.show();
			// the first commit is refused
			new NavRuleInlineEditor(editorController).startEditingSession(label,
					text -> commits.add(text) && commits.size() > 1);
			started.complete(null);
		});
		started.get(10, TimeUnit.SECONDS);

		// The editor registers its field in the label's properties under the IPresenter class key.
		NavRuleField<?> field = (NavRuleField<?>) label.getProperties().get(IPresenter.class);
		assertSame(label.facade, field.facade);
		assertEquals(100, field.getRegion().getMinWidth());
		assertNotNull(field.freeTextEditor);

		// Applying the text gives the first commit, so the session must still be open after it.
		label.facade.getRuleManager().applyText("name");
		assertTrue(editorController.isTextEditingSessionOnGoing());
		// Asking to end the session commits "name" a second time. The callback accepts that
		// commit, so the request succeeds and the list holds two entries.
		assertTrue(editorController.requestTextEditingSessionEnd());
		assertFalse(editorController.isTextEditingSessionOnGoing());
		assertEquals(List.of("name", "name"), commits);
	}
}
