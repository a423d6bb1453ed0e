package de.evbenia.core.undo;

import java.util.List;

/**
 * A change operation that may collect further operations while it is open.
 */
public interface ITransaction extends IChangeOperation {

	boolean hasOperations();

	List<IChangeOperation> getOperations();

	Object getDirtyElement();

}
