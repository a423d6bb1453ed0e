package de.evbenia.core.ui.menu.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.IconPresenter;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.HBox;

/**
 * A context menu showing its entries as icons in a row. The row is the graphic of the menu's
 * single item, which only exists so that the menu shows at all.
 */
public class ContextIconMenu extends ContextMenu {

	public final ObservableList<MenuEntry> entries = FXCollections.observableArrayList();

	/** Set for menus of table columns, which are shown by the table and filled here. */
	public ContextIconMenuSupport.ContextHandler handler;

	private final HBox bar = new HBox();
	private final Map<MenuEntry, Node> icons = new HashMap<>();

	public ContextIconMenu() {
		bar.getStyleClass().add("context-icon-bar");
		entries.addListener((InvalidationListener) o -> FXRunner.runUIorLater(this::createIcons));
		// a chosen icon closes the menu after its entry has run
		bar.addEventFilter(ActionEvent.ACTION, e -> FXRunner.runLater(this::hide));
	}

	private void createIcons() {
		icons.keySet().retainAll(entries);
		bar.getChildren().setAll(entries.stream().map(e -> icons.computeIfAbsent(e, x -> new IconPresenter(x).getNode())).toList());
		if (!getItems().isEmpty()) {
			getItems().get(0).setGraphic(bar);
		}
	}

	/**
	 * A column's menu gets its entries from the handler first and does not show without any. Nodes
	 * inside the menu find the properties of the anchor through "anchorNode".
	 */
	@Override
	public void show(Node anchor, double screenX, double screenY) {
		if (handler == null || handler.update(anchor)) {
			getScene().getRoot().getProperties().put("anchorNode", anchor);
			super.show(anchor, screenX, screenY);
		}
	}
}
