package de.evbenia.core.undo;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.TransactionsCollector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the undo and redo history of one editing area and a stack of open transactions. A
 * committed transaction becomes an operation of the innermost open transaction, or, when none is
 * open, the latest entry of the undo list, which clears the redo list.
 */
public class UndoManager {

	public final TransactionalList<ITransaction> undoList = new TransactionalList<>();
	/** The undone transactions, the latest undone last. */
	public final TransactionalList<ITransaction> redoList = new TransactionalList<>();

	private final Deque<ITransaction> open = new ArrayDeque<>();

	/**
	 * Opens a transaction: the transactions committed until its own commit are collected in it.
	 */
	public synchronized void addTransaction(ITransaction tr) {
		open.push(tr);
	}

	/**
	 * Closes the innermost open transaction and records it.
	 */
	public synchronized void commitTransaction() {
		if (!open.isEmpty())
			record(open.pop());
	}

	public synchronized void addAndCommitTransaction(ITransaction tr) {
		record(tr);
	}

	private void record(ITransaction tr) {
		if (!open.isEmpty()) {
			open.peek().getOperations().add(tr);
		} else {
			undoList.add(tr);
			redoList.clear();
			undoListChanged();
		}
	}

	/**
	 * Closes the innermost open transaction without recording it and undoes what it collected.
	 */
	public synchronized void rollbackCurrentTransaction() {
		if (!open.isEmpty())
			open.pop().undo();
	}

	/**
	 * Takes back the latest recorded transaction (from the innermost open transaction, if any)
	 * without undoing it.
	 * 
	 * @return the transaction, or null if there is none
	 */
	public synchronized ITransaction removeTransaction() {
		if (!open.isEmpty()) {
			List<IChangeOperation> ops = open.peek().getOperations();
			return ops.isEmpty() ? null : (ITransaction) ops.remove(ops.size() - 1);
		}
		if (undoList.isEmpty())
			return null;
		ITransaction tr = undoList.pop();
		undoListChanged();
		return tr;
	}

	/**
	 * Takes the transaction out of the history without undoing it.
	 */
	public synchronized void removeTransaction(ITransaction tr) {
		redoList.remove(tr);
		if (undoList.remove(tr))
			undoListChanged();
	}

	public boolean hasUndoTransactions() {
		return !undoList.isEmpty();
	}

	public synchronized void clearUndoList() {
		undoList.clear();
		undoListChanged();
	}

	public synchronized void clearRedoList() {
		redoList.clear();
	}

	/**
	 * Undoes every recorded transaction and drops the redo list.
	 */
	public synchronized void rollBackAll() {
		while (!undoList.isEmpty())
			undoList.pop().undo();
		redoList.clear();
		undoListChanged();
	}

	/**
	 * Hook for subclasses, called after the undo list was changed.
	 */
	protected void undoListChanged() {
	}

	/**
	 * All recorded operations in their order, with the content of collectors in place of them.
	 */
	public synchronized List<IChangeOperation> getAllEvents() {
		List<IChangeOperation> events = new ArrayList<>();
		for (ITransaction tr : undoList)
			addEvents(tr, events);
		return events;
	}

	private static void addEvents(IChangeOperation op, List<IChangeOperation> events) {
		if (op instanceof TransactionsCollector)
			for (IChangeOperation child : ((TransactionsCollector) op).getOperations())
				addEvents(child, events);
		else
			events.add(op);
	}

	/**
	 * The changes recorded so far, see {@link #getAllEvents()}.
	 */
	public List<IChangeOperation> collectOverallChanges() {
		return getAllEvents();
	}

	/**
	 * Undoes the latest recorded transaction and moves it to the redo list.
	 */
	public synchronized void undo() {
		if (!undoList.isEmpty()) {
			ITransaction tr = undoList.pop();
			tr.undo();
			redoList.add(tr);
			undoListChanged();
		}
	}

	/**
	 * Redoes the latest undone transaction and moves it back to the undo list.
	 */
	public synchronized void redo() {
		if (!redoList.isEmpty()) {
			ITransaction tr = redoList.pop();
			tr.redo();
			undoList.add(tr);
			undoListChanged();
		}
	}

}
