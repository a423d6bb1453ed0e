package de.evbenia.model.ui.variables.control;

import de.evbenia.core.undo.UndoManager;

/**
 * Undo manager of the global variables; the variables manager saves the changes it collects.
 */
public class VariablesUndoManager extends UndoManager {
}
