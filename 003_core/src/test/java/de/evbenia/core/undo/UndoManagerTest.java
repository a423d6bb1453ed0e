/*
 * Tests UndoManager with SetValueJob, which sets a string property and records itself with its
 * context's undo manager. set() builds that context with an element manager returning this test's
 * manager. Each executed job therefore lands on that manager's undo list, or in the open
 * transaction if one was added. The tests cover the global undo and redo commands, nested
 * TransactionsCollector transactions, commit and rollback, and clearing of the redo list by new
 * work. They also check that a new element's creation is folded into its first value change.
 */
package de.evbenia.core.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.TransactionsCollector;
import de.evbenia.core.commands.jobs.RedoJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.commands.jobs.SetValueJob.SetValueContext;
import de.evbenia.core.commands.jobs.UndoJob;
import de.evbenia.core.facades.ManagedElement;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.Test;

class UndoManagerTest {

	/**
	 * A fresh manager for each test, since JUnit creates a new instance of the class for every
	 * test method.
	 */
	private final UndoManager mgr = new UndoManager();

	private Job set(Object element, StringProperty prop, String value) {
		SetValueContext<String> ctx = new SetValueContext<>(element);
		ctx.prop = prop;
		ctx.value = value;
		ctx.elementManager = () -> mgr;
		return SetValueJob.COMMAND.execute(ctx);
	}

	@Test
	void setValueIsUndoneAndRedoneThroughTheGlobalCommands() {
		StringProperty name = new SimpleStringProperty("old");
		// UndoJob and RedoJob act on the registered manager, so it is unregistered in finally to
		// leave other tests unaffected.
		UndoService.getDefault().registerUndoManager(mgr);
		try {
			Job job = set(null, name, "new");
			assertEquals("new", name.get());
			assertSame(job, mgr.undoList.peek());
			UndoJob.COMMAND.execute(new JobContext(null));
			assertEquals("old", name.get());
			assertSame(job, mgr.redoList.peek());
			RedoJob.COMMAND.execute(new JobContext(null));
			assertEquals("new", name.get());
			assertTrue(mgr.redoList.isEmpty());
		} finally {
			UndoService.getDefault().unregisterUndoManager(mgr);
		}
	}

	@Test
	void nestedTransactionsAreCollectedAndRolledBack() {
		StringProperty a = new SimpleStringProperty("a");
		StringProperty b = new SimpleStringProperty("b");
		TransactionsCollector outer = new TransactionsCollector();
		TransactionsCollector inner = new TransactionsCollector();
		mgr.addTransaction(outer);
		Job first = set(null, a, "a2");
		mgr.addTransaction(inner);
		Job second = set(null, b, "b2");
		mgr.commitTransaction();
		// Committing the inner transaction adds the inner collector as a single operation of the
		// outer one.
		assertEquals(List.of(first, inner), outer.getOperations());
		assertEquals(List.of(second), inner.getOperations());
		// Nothing reaches the undo list while the outer transaction is still open.
		assertTrue(mgr.undoList.isEmpty());
		// Rolling back the outer transaction reverts both its direct change and the change inside
		// the committed inner collector.
		mgr.rollbackCurrentTransaction();
		assertEquals("a", a.get());
		assertEquals("b", b.get());
		assertTrue(mgr.undoList.isEmpty());
	}

	@Test
	void committedCollectorIsOneUndoStepAndExpandedInTheEvents() {
		StringProperty a = new SimpleStringProperty("a");
		TransactionsCollector collector = new TransactionsCollector();
		mgr.addTransaction(collector);
		Job first = set(null, a, "a2");
		Job second = set(null, a, "a3");
		mgr.commitTransaction();
		// The two changes form a single undo step, while getAllEvents lists the jobs inside the
		// collector.
		assertEquals(List.of(collector), mgr.undoList);
		assertEquals(List.of(first, second), mgr.getAllEvents());
		mgr.undo();
		assertEquals("a", a.get());
	}

	@Test
	void newTransactionClearsTheRedoList() {
		StringProperty a = new SimpleStringProperty("a");
		set(null, a, "a2");
		mgr.undo();
		// Undo moved the job to the redo list; executing a new job empties it again.
		assertEquals(1, mgr.redoList.size());
		set(null, a, "a3");
		assertTrue(mgr.redoList.isEmpty());
		assertEquals(1, mgr.undoList.size());
	}

	@Test
	void creationOfANewElementIsFoldedIntoTheValueChange() {
		ManagedElement element = new ManagedElement();
		element.setNew(true);
		StringProperty name = new SimpleStringProperty("");
		SetValueJob job = (SetValueJob) set(element, name, "x");
		// There is only one undo step: the value change, which carries the new element.
		assertEquals(List.of(job), mgr.undoList);
		assertSame(element, job.getNewElement());
		mgr.undo();
		// Undoing the change deletes the element that was new, and redo restores it.
		assertTrue(element.isDeleted());
		mgr.redo();
		assertFalse(element.isDeleted());
	}

}
