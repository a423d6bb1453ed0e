package de.evbenia.core.ui.workbench.control;

import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * Knows the open windows by their keys, opens and closes them. Closing the main window ends the
 * application.
 */
public class WindowsManager {

	private static final WindowsManager instance = new WindowsManager();

	/** The main window; it must be set before any other window opens. */
	public WorkbenchWindow mainWindow;

	private final Map<WindowKey, WorkbenchWindow> windows = new ConcurrentHashMap<>();

	/** Removes the listeners of the reopen triggers of a window. */
	private final Map<WorkbenchWindow, Runnable> triggers = new ConcurrentHashMap<>();

	public static WindowsManager getDefault() {
		return instance;
	}

	public void registerWindow(WorkbenchWindow window) {
		windows.put(window.getKey(), window);
	}

	/**
	 * @return the registered window of the key or <code>null</code>
	 */
	public WorkbenchWindow getWindow(WindowKey key) {
		return windows.get(key);
	}

	/**
	 * Opens the window, owned by the window of the anchor, or brings it to front.
	 */
	public void openWindow(WorkbenchWindow window, Node anchor) {
		registerWindow(window);
		window.open(null, anchor);
	}

	/**
	 * Opens the window owned by the parent window, or brings it to front.
	 */
	public void openWindow(WorkbenchWindow window, WorkbenchWindow parent) {
		window.setParentWindow(parent);
		openWindow(window, (Node) null);
	}

	/**
	 * Opens the window and lets the triggers close or reopen it.
	 */
	public void openWindow(WorkbenchWindow window, Node anchor, ReopenTriggers reopenTriggers) {
		openWindow(window, anchor);
		Runnable old = triggers.put(window, reopenTriggers.connect(window));
		if (old != null) {
			old.run();
		}
	}

	/**
	 * Hides the window and forgets it.
	 */
	public void doCloseWindow(WorkbenchWindow window) {
		window.doClose();
		windows.remove(window.getKey(), window);
		Runnable remover = triggers.remove(window);
		if (remover != null) {
			remover.run();
		}
		if (window == mainWindow) {
			Platform.exit();
		}
	}

	/**
	 * What a window depends on: a change of the active area closes it, or with <code>reopen</code> connects it
	 * to the new area; the end of the configuration mode closes it.
	 */
	public static class ReopenTriggers {
		public ObjectProperty<IActivatable> activeAreaProperty;
		public ObservableValue<Boolean> configOpened;
		public boolean reopen;

		private Runnable connect(WorkbenchWindow window) {
			ChangeListener<IActivatable> areaListener = (o, old, area) -> {
				window.schedule(old, false);
				if (reopen && area != null) {
					window.schedule(area, true);
				}
			};
			ChangeListener<Boolean> configListener = (o, was, is) -> {
				if (!is) {
					window.close();
				}
			};
			if (activeAreaProperty != null) activeAreaProperty.addListener(areaListener);
			if (configOpened != null) configOpened.addListener(configListener);
			return () -> {
				if (activeAreaProperty != null) activeAreaProperty.removeListener(areaListener);
				if (configOpened != null) configOpened.removeListener(configListener);
			};
		}
	}
}
