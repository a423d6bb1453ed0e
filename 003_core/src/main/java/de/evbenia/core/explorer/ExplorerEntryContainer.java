package de.evbenia.core.explorer;

import de.evbenia.core.bindings.TransactionalList;

/**
 * An explorer entry that holds further entries, shown as its children.
 */
public abstract class ExplorerEntryContainer<E extends IExplorerEntry> implements IExplorerEntry {

	public final TransactionalList<E> entries = new TransactionalList<>();

}
