package de.evbenia.core.commands.elements;

import de.evbenia.core.undo.UndoManager;

public interface IViewDescriptionController<V> {

	UndoManager getUndoManager();

	V getViewDescription();

	/**
	 * Returns false if the changes could not be committed.
	 */
	boolean commitChanges();

}
