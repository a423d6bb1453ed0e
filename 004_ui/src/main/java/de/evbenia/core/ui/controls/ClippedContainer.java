package de.evbenia.core.ui.controls;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * Holds one node, sizes it to the container and clips what does not fit, e.g. while the container
 * is smaller than the content's minimum size.
 */
public class ClippedContainer extends Region {

	private final Node content;

	public ClippedContainer(Node content) {
		this.content = content;
		getChildren().add(content);
		Rectangle clip = new Rectangle();
		clip.widthProperty().bind(widthProperty());
		clip.heightProperty().bind(heightProperty());
		setClip(clip);
	}

	@Override
	protected void layoutChildren() {
		layoutInArea(content, 0, 0, getWidth(), getHeight(), 0, HPos.LEFT, VPos.TOP);
	}
}
