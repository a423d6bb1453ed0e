/*
 * Checks WindowsManager against a shared main window. An opened dialog is shown, registered under
 * its key and owned by the main window's stage, and closing it unregisters it. When the active
 * area property changes, a dialog opened without reopen is closed and unregistered, and one opened
 * with reopen stays visible and is reconnected to the new area. settle lets queued FX work finish
 * before visibility is checked.
 */
package de.evbenia.core.ui.workbench.control;

import static de.evbenia.core.ui.FxToolkit.fx;
import static de.evbenia.core.ui.FxToolkit.settle;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowsManagerTest {

	/**
	 * The shared default manager; its main window is opened only once for all tests in the JVM.
	 */
	static WindowsManager mgr = WindowsManager.getDefault();

	static class Dialog extends WorkbenchWindow {
		/**
		 * Records the area passed to reconnect, so the test can see which area the dialog
		 * followed.
		 */
		IActivatable reconnectedTo;

		Dialog() {
			super(new StackPane(new Label("dialog")));
		}

		@Override
		public void reconnect(IActivatable area) {
			reconnectedTo = area;
		}
	}

	/**
	 * Each call makes a distinct instance, so setting a new one is a real change of the active
	 * area.
	 */
	static IActivatable area() {
		return new IActivatable() {
			public Node getNode() {
				return null;
			}

			public JobContext getContext() {
				return null;
			}
		};
	}

	@BeforeAll
	static void openMainWindow() throws Exception {
		FxToolkit.start();
		// An earlier test in the same JVM may already have set mainWindow; it is then reused.
		if (mgr.mainWindow == null) {
			mgr.mainWindow = new WorkbenchWindow(new StackPane(new Label("main")));
			mgr.openWindow(mgr.mainWindow, (Node) null);
		}
	}

	@Test
	void windowIsOpenedRegisteredAndClosed() throws Exception {
		Dialog dialog = new Dialog();
		mgr.openWindow(dialog, mgr.mainWindow);
		assertTrue(fx(dialog::isVisible));
		assertSame(dialog, mgr.getWindow(dialog.getKey()));
		// The dialog's stage is expected to be owned by the main window's stage.
		assertSame(mgr.mainWindow.getWindow(), ((Stage) dialog.getWindow()).getOwner());

		dialog.close();
		settle();
		assertFalse(dialog.isVisible());
		assertNull(mgr.getWindow(dialog.getKey()));
	}

	@Test
	void changeOfActiveAreaClosesOrReconnects() throws Exception {
		SimpleObjectProperty<IActivatable> active = new SimpleObjectProperty<>(area());
		Dialog closing = new Dialog(), following = new Dialog();
		// Without reopen, a change of the active area closes the dialog.
		WindowsManager.ReopenTriggers once = new WindowsManager.ReopenTriggers();
		once.activeAreaProperty = active;
		WindowsManager.ReopenTriggers reopen = new WindowsManager.ReopenTriggers();
		reopen.activeAreaProperty = active;
		// With reopen, the dialog stays open and is reconnected to the new area.
		reopen.reopen = true;
		mgr.openWindow(closing, null, once);
		mgr.openWindow(following, null, reopen);

		IActivatable next = area();
		fx(() -> {
			active.set(next);
			return null;
		});
		settle();
		assertFalse(closing.isVisible());
		assertNull(mgr.getWindow(closing.getKey()));
		assertTrue(following.isVisible());
		assertSame(next, following.reconnectedTo);
		// Closed so that it does not stay registered for later tests.
		following.close();
	}
}
