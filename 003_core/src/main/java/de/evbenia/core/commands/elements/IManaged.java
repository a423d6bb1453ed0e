package de.evbenia.core.commands.elements;

import de.evbenia.core.undo.UndoManager;

/**
 * An element whose existence is managed with undo: it may be a "new" placeholder or deleted.
 */
public interface IManaged {

	/**
	 * Turns a new placeholder into a real element, recorded on mgr. Returns true if it did so.
	 */
	boolean use(UndoManager mgr);

	boolean isDeleted();

	void setDeleted(boolean deleted);

	boolean isNew();

}
