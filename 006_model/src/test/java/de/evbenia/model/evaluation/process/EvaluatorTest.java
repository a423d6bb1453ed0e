/*
 * Drives Evaluator directly on a fresh EvaluationModel per test, so changes such as new orders or
 * edited statuses stay inside one test. Results are EvaluationResultSegment chains whose parents
 * lead back through each relation step to the start element. The tests cover filters by condition
 * and by position, comparisons over lists, sorting functions, text concatenation and sums. They
 * also cover variables cached per line, the canonical text of parsed rules, and cascades that
 * create elements along a path.
 */
package de.evbenia.model.evaluation.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.EvaluationModel;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EvaluatorTest {

	EvaluationModel m;

	@BeforeEach
	void model() throws Exception {
		m = new EvaluationModel();
	}

	@Test
	void pathGivesSegmentsBackToTheStart() throws Exception {
		// There is one segment per amount, so result.get(1) is the 5.5 of the second order.
		List<?> result = Evaluator.evaluateElement(m.anna, m.parse(m.person, "orders.amount"), m.ctx);
		assertEquals(List.of("10", "5.5"), m.eval(m.anna, "orders.amount"));
		EvaluationResultSegment amount = (EvaluationResultSegment) result.get(1);
		// The amount segment's parent is the order segment, and that segment's parent holds Anna.
		assertSame(m.anna, amount.getParent().getParent().getElement());
		assertSame(m.amount, amount.getPd());
	}

	@Test
	void filterKeepsMatchingElements() throws Exception {
		assertEquals(List.of("10"), m.eval(m.anna, "orders[status = \"open\"].amount"));
		// Positions in brackets count from 1: orders[2] is the done order with 5.5.
		assertEquals(List.of("5.5"), m.eval(m.anna, "orders[2].amount"));
		// With a null base and a null start, the rule starts at the type name and filters all
		// Person elements.
		List<?> bob = Evaluator.evaluateElement(null, m.parse(null, "Person[name = \"Bob\"]"), m.ctx);
		assertEquals(List.of(m.bob), List.of(((EvaluationResultSegment) bob.get(0)).getElement()));
	}

	@Test
	void comparisons() throws Exception {
		// Each comparison on Anna's two orders gives one truth value. The cases are consistent
		// with true meaning some value matches: 10 > 7 holds, while neither 10 nor 5.5 lies in
		// 6..9.
		assertEquals(List.of("true"), m.eval(m.anna, "orders.amount > 7"));
		assertEquals(List.of("false"), m.eval(m.anna, "orders.amount = 6..9"));
		assertEquals(List.of("true"), m.eval(m.anna, "orders.status != \"new\""));
		// "Anna" contains "NN" only if case is ignored.
		assertEquals(List.of("true"), m.eval(m.anna, "name contains \"NN\""));
		// The alternative "done|new" matches the done order, so the comparison is true and its
		// negation false.
		assertEquals(List.of("false"), m.eval(m.anna, "!(orders.status = \"done|new\")"));
	}

	@Test
	void functionsSortAndPick() throws Exception {
		// ascending puts 5.5 before 10, and single() here yields the first sorted order, whose
		// status is done.
		assertEquals(List.of("done"), m.eval(m.anna, "orders.ascending(amount).single().status"));
		assertEquals(List.of("Bob", "Anna"), m.eval(null, "allElements(Person).descending(name).name"));
	}

	@Test
	void descendingSortPutsElementsWithoutValueFirst() throws Exception {
		// Bob has no amount at all and still comes before Anna in the descending order.
		assertEquals(List.of("Bob", "Anna"), m.eval(null, "allElements(Person).descending(orders.amount).name"));
	}

	@Test
	void textLiteralsAndSums() throws Exception {
		// A list joined into text is separated by ", ".
		assertEquals(List.of("Anna: open, done"), m.eval(m.anna, "name + \": \" + orders.status"));
		// The addition sums the amounts to 15.5 before the minus applies, giving one result,
		// -15.5.
		assertEquals(List.of("-15.5"), m.eval(m.anna, "-(orders.amount + 0)"));
	}

	@Test
	void variableIsEvaluatedPerElementAndCachedForTheLine() throws Exception {
		// The variable is defined on the shared vctx with Person as base, so later rules parsed on
		// Person can name it.
		VariableDefinition open = new VariableDefinition("openOrders", m.vctx);
		open.ruleMgr.setBaseType(m.person);
		open.ruleMgr.setText("orders[status = \"open\"]");
		m.vctx.addVariable(open);
		// The line context has m.ctx as parent, and its element is Anna's segment.
		EvaluationContext line = new EvaluationContext(m.ctx, m.vctx);
		line.element = new EvaluationResultSegment(m.anna);
		assertEquals(List.of("10"), Evaluator.evaluateElement(line.element, m.parse(m.person, "openOrders.amount"), line)
				.stream().map(e -> e.getStringValue()).toList());

		TypedElement first = ((EvaluationResultSegment) line.getVariableValues(open, line.element).get(0)).getTypedElement();
		PropertyHandler.setFieldEntry(first, m.status, new StringElement("done"));
		// The status was changed to done, yet the cached value for this line still has one entry.
		assertEquals(1, line.getVariableValues(open, line.element).size());
		line.clearVariableValues(Set.of(open));
		// Only after clearing is the variable evaluated again, and now it finds no open order.
		assertEquals(0, line.getVariableValues(open, line.element).size());
		// Bob has no orders, so the variable and the path give nothing.
		assertEquals(List.of(), m.eval(m.bob, "openOrders.amount"));
	}

	@Test
	void canonicalTextReadsTheSame() {
		for (String rule : List.of("orders[status = \"open\"].amount", "!(orders.status = \"done|new\")", "orders.amount = 6..9",
				"-(orders.amount + 0)", "(orders).status", "allElements(Person).descending(name).name", "orders[2].amount"))
			assertEquals(rule, String.valueOf(m.parse(rule.startsWith("all") ? null : m.person, rule)));
	}

	@Test
	void cascadeRelatesAfterThePreviousElement() throws Exception {
		// The cascade builds segments for the path without picking an order. Anna has two, so the
		// order segment has a null element and multipleCandidates set.
		EvaluationResultSegment leaf = Evaluator.extendElementCascade(new EvaluationResultSegment(m.anna), m.parse(m.person, "orders.status"), m.ctx);
		assertNull(leaf.getParent().getElement());
		assertTrue(leaf.getParent().multipleCandidates);
		TypedElement first = PropertyHandler.getRelatedAsList(m.anna, m.orders).get(0);
		// A new order is set as the middle element and "new" as the leaf value before executing.
		leaf.getParent().setElement(((ModelKernelManager) m.env.getComponent("KernelManager")).getTypeManager(m.order).newElement());
		leaf.setElement(new StringElement("new"));
		// Executing relative to the segment of first inserts the new order right after the open
		// order.
		Evaluator.executeElementCascade(leaf, new EvaluationResultSegment(first), true, false, true, m.ctx);
		assertEquals(List.of("open", "new", "done"), m.eval(m.anna, "orders.status"));
	}
}
