/*
 * Checks that the navigation-rule property editor follows the rule of the first node in the
 * selection it was given. A rule change of that node updates the editor's value. After a new
 * selection, a change of a node that is no longer first leaves the value alone.
 */
package de.evbenia.forms.ui.config.sb.editor.panel.inspector.popupeditors;

import static de.evbenia.forms.ui.config.control.FormFixture.facade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.forms.ui.config.control.FormFixture;
import de.evbenia.forms.ui.config.sb.metadata.property.value.NavRulePropertyMetadata;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NavRulePropertyEditorTest {

	@Test
	void editsTheRuleOfTheFirstSelectedNode() {
		FormFixture form = new FormFixture();
		NavRulePropertyEditor editor = new NavRulePropertyEditor(new NavRulePropertyMetadata());

		// LinkedHashSet keeps the insertion order, so outer is the first node and the one the
		// editor follows.
		editor.setValue("Person", new LinkedHashSet<>(List.of(form.outer, form.inner)));
		facade(form.outer).getRuleManager().applyText("Person.name");
		assertEquals("Person.name", editor.valueProperty().get());

		editor.setValue("age", Set.of(form.inner));
		// After the selection changed to inner alone, the text applied to outer must not reach the
		// editor, which still shows "age".
		facade(form.outer).getRuleManager().applyText("Person");
		assertEquals("age", editor.valueProperty().get());
		facade(form.inner).getRuleManager().applyText("name");
		assertEquals("name", editor.valueProperty().get());
	}
}
