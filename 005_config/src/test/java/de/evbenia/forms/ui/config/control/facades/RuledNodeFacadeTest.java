/*
 * Checks on a two-level form from FormFixture that the inner node's facade hangs under the outer
 * node's facade and takes the form's context, base type and a number formatter from it. It also
 * checks that firing the inner rule manager's metamodel-change trigger writes the text set on the
 * facade into the node's stored rule.
 */
package de.evbenia.forms.ui.config.control.facades;

import static de.evbenia.forms.ui.config.control.FormFixture.facade;
import static de.evbenia.forms.ui.config.control.FormFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.evbenia.forms.ui.config.control.FormFixture;
import de.evbenia.model.evaluation.formatting.NumberFormatter;

import org.junit.jupiter.api.Test;

class RuledNodeFacadeTest {

	@Test
	void childrenFollowTheFormContextAndMetamodelChangesPersistTheForm() {
		FormFixture form = new FormFixture();
		RuledNodeFacade outer = facade(form.outer);
		RuledNodeFacade inner = facade(form.inner);

		assertSame(outer, inner.parent);
		assertSame(form.ctx, inner.getRuleManager().getContext());
		assertSame(form.person, inner.getRuleManager().getBaseType());
		assertInstanceOf(NumberFormatter.class, inner.getFormatter());

		// a metamodel change of a child persists the form through the root's controller
		inner.setText("name");
		// The trigger is fired by hand to stand for a metamodel change, after the text has been
		// set.
		inner.getRuleManager().mmChangeTrigger.changed();
		assertEquals("name", rule(form.inner));
	}
}
