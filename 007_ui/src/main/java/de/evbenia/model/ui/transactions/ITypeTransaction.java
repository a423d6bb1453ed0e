package de.evbenia.model.ui.transactions;

import de.evbenia.model.ui.metamodel.control.TypeFacade;

/**
 * A metamodel change of one type.
 */
public interface ITypeTransaction extends IMMTransaction {

	TypeFacade getType();
}
