/*
 * Runs evaluation actions fetched from the default ActionDistributor against a fresh
 * EvaluationModel and checks their effect on the model and on undo and redo. The UndoManager is
 * the model's "HistoryManager" component, so undo and redo act on the changes the actions made.
 * The helper action looks up an action by key and binds its rule to Person. The helper on wraps a
 * single element in an EvaluationActionContext. The last test calls EditabilityTester directly and
 * checks that a rule not ending in a property can't be set.
 */
package de.evbenia.model.evaluation.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.actions.IActionHandler;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.EvaluationModel;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.evaluation.process.EvaluationException;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EvaluationActionsTest {

	EvaluationModel m;
	UndoManager history;

	@BeforeEach
	void model() throws Exception {
		m = new EvaluationModel();
		// The history component is cast to UndoManager so the tests can undo and redo through it.
		history = (UndoManager) m.env.getComponent("HistoryManager");
	}

	private EvaluationAction action(String key, String rule) {
		// The cast assumes the action registered under key is an EvaluationAction.
		EvaluationAction action = (EvaluationAction) ActionDistributor.getDefault().getAction(IActionHandler.class, key);
		action.setRule(m.person, rule);
		return action;
	}

	private EvaluationActionContext on(IElement e) {
		return new EvaluationActionContext(m.env, m.ctx, List.of(e));
	}

	@Test
	void setValueIsUndoneAsOne() throws Exception {
		// A single undo brings the name back to Anna, so the action's edit is recorded as one
		// history step.
		action(SetValueAction.KEY.id, "name").run(on(m.anna), "Ann");
		assertEquals(List.of("Ann"), m.eval(m.anna, "name"));
		history.undo();
		assertEquals(List.of("Anna"), m.eval(m.anna, "name"));
		history.redo();
		assertEquals(List.of("Ann"), m.eval(m.anna, "name"));
	}

	@Test
	void newElementIsCreatedAlongThePathAndUndone() throws Exception {
		// first is the "open" order. Passing it makes the new order land right after it, so the
		// statuses read open, "" (the new order's empty status), done.
		TypedElement first = PropertyHandler.getRelatedAsList(m.anna, m.orders).get(0);
		EvaluationResultSegment created = (EvaluationResultSegment) action(NewElementAction.KEY.id, "orders")
				.run(on(m.anna), first);
		TypedElement order = created.getTypedElement();
		assertEquals(List.of("open", "", "done"), m.eval(m.anna, "orders.status"));
		history.undo();
		// Undo takes the new order out of Anna's orders and marks it deleted in its type manager.
		assertEquals(2, m.eval(m.anna, "orders").size());
		assertTrue(order.getTypeManager().isDeleted(order));
	}

	@Test
	void deleteElementsDeletesTheGivenElements() throws Exception {
		// The context mixes a plain TypedElement and an EvaluationResultSegment wrapping one, and
		// both are expected to be deleted.
		EvaluationActionContext ctx = new EvaluationActionContext(m.env, m.ctx, List.of(m.anna, new EvaluationResultSegment(m.bob)));
		ActionDistributor.getDefault().getAction(IActionHandler.class, DeleteElementsAction.KEY.id).run(ctx);
		assertTrue(m.anna.getTypeManager().isDeleted(m.anna));
		assertTrue(m.bob.getTypeManager().isDeleted(m.bob));
	}

	@Test
	void evaluateListReplacesTheElements() throws Exception {
		EvaluationActionContext ctx = new EvaluationActionContext(m.env, m.ctx, List.of(m.anna, m.bob));
		// The filter keeps only orders with status "done". Anna gives one, Bob none, so the
		// context ends up with a single segment.
		action(EvaluateListAction.KEY.id, "orders[status = \"done\"]").run(ctx);
		assertEquals(List.of("done"), ctx.getElements().stream().map(e -> ((EvaluationResultSegment) e).getTypedElement().getStringValue()).toList());
	}

	@Test
	void onlyPathsToPropertiesAreEditable() throws Exception {
		// orders.amount is editable when to-many paths are allowed and fails with ToManyPath when
		// they are not. A concatenation like name + "x" is no property path at all.
		assertTrue(EditabilityTester.testPropertyEditability(m.parse(m.person, "orders.amount"), true).isEditable());
		assertEquals(EvaluationMessage.ToManyPath, EditabilityTester.testPropertyEditability(m.parse(m.person, "orders.amount"), false).error);
		assertEquals(EvaluationMessage.NotAPropertyPath, EditabilityTester.testPropertyEditability(m.parse(m.person, "name + \"x\""), false).error);
		// A plain property path still fails as a line rule.
		assertFalse(EditabilityTester.testLineRuleEditability(m.parse(m.person, "name")).isEditable());
		assertThrows(EvaluationException.class, () -> action(SetValueAction.KEY.id, "name + \"x\"").run(on(m.anna), "x"));
	}
}
