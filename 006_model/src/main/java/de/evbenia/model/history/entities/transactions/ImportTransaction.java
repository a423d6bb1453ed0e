package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.commands.TransactionsCollector;
import de.evbenia.core.undo.ITransaction;

/**
 * Collects all changes of one data import: the metamodel changes made on the fly and the changes
 * of the data merged into the model, so that the import is undone as one.
 */
public class ImportTransaction extends TransactionsCollector {

	public void add(ITransaction tr) {
		getOperations().add(tr);
	}
}
