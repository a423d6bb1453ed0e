package de.evbenia.core.ui.menu.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.menu.control.MenuEntry;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.stage.WindowEvent;

/**
 * A popup list of menu entries, one item per entry, with a keyboard selection. The entries may be
 * changed from any thread; the items follow on the FX thread.
 */
public class ContextListMenu extends ContextMenu {

	public final ObservableList<MenuEntry> entries = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());

	/** Index of the selected entry, -1 for none. */
	private volatile int selected = -1;

	public ContextListMenu() {
		entries.addListener((InvalidationListener) o -> {
			selected = -1;
			FXRunner.runUIorLater(this::createItems);
		});
		addEventHandler(WindowEvent.WINDOW_SHOWN, e -> markSelected());
	}

	private void createItems() {
		getItems().clear();
		for (MenuEntry entry : entries.toArray(new MenuEntry[0])) {
			MenuItem item = new MenuItem();
			item.setMnemonicParsing(false);
			item.textProperty().bind(entry.label());
			item.disableProperty().bind(entry.enabled.not());
			item.setOnAction(e -> entry.run());
			getItems().add(item);
		}
		markSelected();
	}

	public void select(int index) {
		selected = index;
		FXRunner.runUIorLater(this::markSelected);
	}

	public void goDown() {
		if (selected < entries.size() - 1) {
			select(selected + 1);
		}
	}

	public void goUp() {
		if (selected > 0) {
			select(selected - 1);
		}
	}

	public MenuEntry getSelected() {
		int index = selected;
		MenuEntry[] all = entries.toArray(new MenuEntry[0]);
		return index >= 0 && index < all.length ? all[index] : null;
	}

	/**
	 * The selected item gets the focus, which highlights it.
	 */
	private void markSelected() {
		if (selected >= 0 && selected < getItems().size()) {
			Node node = getItems().get(selected).getStyleableNode();
			if (node != null) {
				node.requestFocus();
			}
		}
	}
}
