/*
 * Takes a NavRuleStateBackup of the form document, rebuilds the scene graph and lets the
 * controller restore the rule states from the backup. The test then checks that each node keeps
 * its former facade object, that the new label is wired to it, and that each rule comes from its
 * facade.
 */
package de.evbenia.forms.ui.config.sb.fxom;

import static de.evbenia.forms.ui.config.control.FormFixture.facade;
import static de.evbenia.forms.ui.config.control.FormFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.evbenia.forms.ui.config.control.FormFixture;
import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;

import org.junit.jupiter.api.Test;

class NavRuleStateBackupTest {

	@Test
	void facadesSurviveARebuildAndTheirRulesWin() throws Exception {
		FormFixture form = new FormFixture();
		RuledNodeFacade outer = facade(form.outer);
		RuledNodeFacade inner = facade(form.inner);
		Object oldInner = form.inner.getSceneGraphObject();
		inner.setText("name");

		// The backup is taken before refreshSceneGraph, while the old scene graph objects are
		// still in place.
		NavRuleStateBackup backup = new NavRuleStateBackup(form.doc);
		form.doc.refreshSceneGraph();
		form.controller.restoreRuleStates(backup);

		// The rebuild made a new label object, so the identity checks below show that the facade
		// was carried over to it.
		assertNotSame(oldInner, form.inner.getSceneGraphObject());
		assertSame(outer, facade(form.outer));
		assertSame(inner, facade(form.inner));
		assertSame(inner, ((FormFixture.RuleLabel) form.inner.getSceneGraphObject()).facade);
		assertEquals("name", rule(form.inner));
		assertEquals("Person", rule(form.outer));
	}
}
