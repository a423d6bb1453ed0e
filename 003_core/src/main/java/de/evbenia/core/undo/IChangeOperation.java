package de.evbenia.core.undo;

import de.evbenia.core.logging.II18nMsg;

/**
 * A change that can be undone and redone; its message names it in the undo history.
 */
public interface IChangeOperation {

	II18nMsg getMsg();

	void undo();

	void redo();

}
