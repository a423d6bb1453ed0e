package de.evbenia.core.commands.elements;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.undo.UndoManager;

/**
 * Owner of editable elements: gives their undo manager and decides which commands are allowed.
 */
public interface IElementManager {

	UndoManager getUndoManager();

	default void initialize() {
	}

	default boolean checkEditAllowance() {
		return true;
	}

	default boolean isAllowed(CommandType cmd, JobContext ctx) {
		return true;
	}

}
