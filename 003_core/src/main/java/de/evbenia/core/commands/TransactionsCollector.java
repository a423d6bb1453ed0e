package de.evbenia.core.commands;

/**
 * A transaction without an effect of its own: opened on an undo manager, it collects the
 * transactions committed meanwhile, and its undo and redo act on them only.
 */
public class TransactionsCollector extends Transaction {
}
