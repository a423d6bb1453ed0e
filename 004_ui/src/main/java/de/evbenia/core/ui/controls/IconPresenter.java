package de.evbenia.core.ui.controls;

import de.evbenia.core.ui.jobsupport.IconSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.AbstractPresenter;

import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Separator;

/**
 * The icon of a menu entry: the control of the entry's icon FXML, else a button with style class
 * <code>icon</code> (its look comes from the style sheet by the entry's id). Separator entries become
 * separators.
 */
public class IconPresenter extends AbstractPresenter {

	private final MenuEntry entry;

	public IconPresenter(MenuEntry entry) {
		super(entry.iconFxml);
		this.entry = entry;
		if (fxmlURL == null) {
			Control icon = entry.separator ? new Separator(Orientation.VERTICAL) : new Button();
			icon.getStyleClass().add(entry.separator ? "icon-separator" : "icon");
			root = icon;
			initializeContent();
		}
	}

	@Override
	protected void initializeContent() {
		if (entry.separator) {
			root.getProperties().put(MenuEntry.class, entry);
		} else {
			new IconSupport((Control) root, entry, true).connect();
		}
	}
}
