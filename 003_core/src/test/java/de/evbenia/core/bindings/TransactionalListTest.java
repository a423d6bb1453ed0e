/*
 * Checks that TransactionalList delivers a transaction's edits as one change at commit and keeps a
 * placeholder new element at its end.
 */
package de.evbenia.core.bindings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.facades.ManagedElement;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.Test;

class TransactionalListTest {

	@Test
	void changesOfATransactionArriveAsOneChangeAtTheCommit() {
		TransactionalList<String> list = new TransactionalList<>();
		list.add("x");
		List<String> added = new ArrayList<>();
		List<String> removed = new ArrayList<>();
		int[] events = new int[1];
		list.addListener((ListChangeListener<String>) c -> {
			events[0]++;
			while (c.next()) {
				added.addAll(c.getAddedSubList());
				removed.addAll(c.getRemoved());
			}
		});
		list.startTransaction();
		list.add("a");
		list.add("b");
		list.remove("a");
		list.remove("x");
		// Inside the transaction no listener has been called yet.
		assertEquals(0, events[0]);
		list.commitTransaction();
		assertEquals(1, events[0]);
		assertEquals(List.of("b"), added);
		// a was added and removed inside the transaction, so only the net change arrives: b added,
		// x removed.
		assertEquals(List.of("x"), removed);
	}

	@Test
	void newElementStaysLastAndIsRenewedWhenUsed() {
		TransactionalList<ManagedElement> list = new TransactionalList<>();
		// The factory makes the placeholder, which reports isNew and does not count for
		// isEmptyExceptNew.
		list.enableNewElement(l -> new ManagedElement());
		ManagedElement placeholder = list.getNewElement();
		assertTrue(placeholder.isNew());
		assertTrue(list.isEmptyExceptNew());

		ManagedElement a = new ManagedElement();
		list.add(a);
		assertEquals(List.of(a, placeholder), list);
		// peek yields a rather than the placeholder.
		assertSame(a, list.peek());

		placeholder.use(null);
		// Once used, the placeholder stays as an ordinary element and a fresh placeholder is
		// appended after it.
		ManagedElement next = list.getNewElement();
		assertNotSame(placeholder, next);
		assertEquals(List.of(a, placeholder, next), list);
		assertEquals(List.of(a, placeholder), list.getElementsWithoutNew());
	}

}
