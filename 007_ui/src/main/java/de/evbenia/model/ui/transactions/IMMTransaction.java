package de.evbenia.model.ui.transactions;

/**
 * Marks a change of the metamodel in its editor; refused while editing the metamodel is disabled.
 */
public interface IMMTransaction {
}
