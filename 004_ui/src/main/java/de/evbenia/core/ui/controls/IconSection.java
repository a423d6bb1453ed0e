package de.evbenia.core.ui.controls;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * A section of an icon bar holding the icons of one top-level entry.
 */
public class IconSection {

	private final HBox pane = new HBox();

	public IconSection() {
		pane.getStyleClass().add("icon-section");
	}

	public Pane getPane() {
		return pane;
	}
}
