package de.evbenia.core.commands;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.ITransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A job that can be undone. While it is the open transaction of an undo manager, the operations
 * committed meanwhile are collected in it; by default undo and redo replay them.
 */
public abstract class Transaction extends Job implements ITransaction {

	private final List<IChangeOperation> operations = new ArrayList<>();

	/**
	 * The message of the first collected operation, or null.
	 */
	@Override
	public II18nMsg getMsg() {
		return operations.isEmpty() ? null : operations.get(0).getMsg();
	}

	/**
	 * Undoes the collected operations, the latest first.
	 */
	@Override
	public void undo() {
		for (int i = operations.size() - 1; i >= 0; i--)
			operations.get(i).undo();
	}

	/**
	 * Redoes the collected operations in their order.
	 */
	@Override
	public void redo() {
		for (IChangeOperation op : operations)
			op.redo();
	}

	/**
	 * The dirty elements of the collected transactions.
	 */
	@Override
	public Object getDirtyElement() {
		List<Object> dirty = new ArrayList<>();
		for (IChangeOperation op : operations)
			if (op instanceof ITransaction && ((ITransaction) op).getDirtyElement() != null)
				dirty.add(((ITransaction) op).getDirtyElement());
		return dirty;
	}

	@Override
	public boolean hasOperations() {
		return !operations.isEmpty();
	}

	@Override
	public List<IChangeOperation> getOperations() {
		return operations;
	}

	/**
	 * Records this transaction on the undo manager of the context's element manager, if there is
	 * one.
	 */
	protected void registerUndo(JobContext ctx) {
		IElementManager mgr = ctx.getElementManager();
		if (mgr != null && mgr.getUndoManager() != null)
			mgr.getUndoManager().addAndCommitTransaction(this);
	}

}
