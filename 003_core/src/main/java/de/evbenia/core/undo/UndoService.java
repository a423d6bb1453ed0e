package de.evbenia.core.undo;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Keeps the undo manager of the active editing area for the global undo and redo. Areas register
 * their manager on activation; when one unregisters, the one registered before becomes active
 * again.
 */
public class UndoService {

	private static UndoService singleton;

	private final Deque<UndoManager> managers = new ArrayDeque<>();
	private final ReadOnlyBooleanWrapper canSave = new ReadOnlyBooleanWrapper(true);

	public static synchronized UndoService getDefault() {
		if (singleton == null)
			singleton = new UndoService();
		return singleton;
	}

	/**
	 * False in a read-only session, where changes cannot be saved.
	 */
	public ReadOnlyBooleanProperty canSaveProperty() {
		return canSave.getReadOnlyProperty();
	}

	public synchronized void registerUndoManager(UndoManager mgr) {
		managers.remove(mgr);
		managers.push(mgr);
	}

	public synchronized void unregisterUndoManager(UndoManager mgr) {
		managers.remove(mgr);
	}

	/**
	 * @return the active undo manager, or null
	 */
	private synchronized UndoManager getActiveManager() {
		return managers.peek();
	}

	public void undo() {
		UndoManager mgr = getActiveManager();
		if (mgr != null)
			mgr.undo();
	}

	public void redo() {
		UndoManager mgr = getActiveManager();
		if (mgr != null)
			mgr.redo();
	}

	/**
	 * Undoes count transactions of the manager in one go.
	 */
	public void chainUndo(UndoManager mgr, int count) {
		synchronized (mgr) {
			for (int i = 0; i < count; i++)
				mgr.undo();
		}
	}

	/**
	 * Redoes count transactions of the manager in one go.
	 */
	public void chainRedo(UndoManager mgr, int count) {
		synchronized (mgr) {
			for (int i = 0; i < count; i++)
				mgr.redo();
		}
	}

}
