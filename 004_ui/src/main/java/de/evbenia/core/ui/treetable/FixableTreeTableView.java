package de.evbenia.core.ui.treetable;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TreeTableView;

/**
 * A tree table that publishes the horizontal scroll offset of its body, so that other nodes can
 * follow the columns.
 *
 * @param <T> the line type
 */
public class FixableTreeTableView<T> extends TreeTableView<T> {

	/** The horizontal scroll offset of the body in pixels. */
	public final DoubleProperty hOffset = new SimpleDoubleProperty();

	public FixableTreeTableView() {
		skinProperty().addListener(o -> {
			hOffset.unbind();
			Node flow = getSkin() != null ? lookup("#virtual-flow") : null;
			if (flow != null) {
				for (Node n : flow.lookupAll(".scroll-bar")) {
					if (n instanceof ScrollBar && ((ScrollBar) n).getOrientation() == Orientation.HORIZONTAL) {
						hOffset.bind(((ScrollBar) n).valueProperty());
						break;
					}
				}
			}
		});
	}
}
