package de.evbenia.core.ui.controls;

import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.layout.Region;

/**
 * An editor that opens over a cell to change its value.
 */
public interface ICellEditor {

	/**
	 * @param onCommit receives the edited value
	 */
	void setOnCommit(Consumer<Object> onCommit);

	/**
	 * @param onHide called when the editor is hidden
	 */
	void setOnHide(Consumer<?> onHide);

	/**
	 * Opens the editor over its owner.
	 *
	 * @param owner the node that renders the value
	 * @param initialValue the text to start with
	 * @param lastClick the screen position of the last click, may be <code>null</code>
	 */
	void show(Region owner, String initialValue, Point2D lastClick);
}
