/*
 * Shows a popup of alignment toggles placed over the given bounds, and preselects the toggle at
 * the facade's alignment index. The popup closes itself as soon as the selection changes. When it
 * stops showing, it calls the onHide consumer with null, and callers can then read the chosen
 * position with getSelectedIndex.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Window;

public class CellAlignmentPopup extends WorkbenchWindow {

	public CellAlignmentPopup() {
		super();
	}

	public void show(Node ownerNode, ColumnFacade facade, Bounds bounds) {
		this.facade = facade;

		openAsPopup(ownerNode, true);

		Window window = getWindow();
		// The window moves left and up by half of what it exceeds the bounds by. For example, a
		// 200 wide window over 80 wide bounds moves left by 60.
		double w = (window.getWidth() - bounds.getWidth()) / 2.;
		double h = (window.getHeight() - bounds.getHeight()) / 2.;
		window.setX(window.getX() - w);
		window.setY(window.getY() - h);

		selectButton();
		addShowingListener(closeListener);
	}

	protected Consumer<?> onHide;

	public void setOnHide(Consumer<?> onHide) {
		this.onHide = onHide;
	}

	private ChangeListener<Boolean> closeListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean old, Boolean showing) {
			// setOnHide must have been called before the popup hides, because onHide is called
			// here with null.
			if (!showing) {
				onHide.accept(null);
			}
		}
	};

	@FXML
	ToggleGroup alignmentGroup;
	private ColumnFacade facade;

	private void selectButton() {
		// The facade's alignment index must be a valid position in the toggle list. The listener
		// is added only after this programmatic selection, so the preselection does not close the
		// popup.
		Toggle toSelect = alignmentGroup.getToggles().get(facade.getAlignmentIndex());
		alignmentGroup.selectToggle(toSelect);
		alignmentGroup.selectedToggleProperty().addListener(listener);
	}

	private InvalidationListener listener = new InvalidationListener() {

		@Override
		public void invalidated(Observable o) {
			// The listener removes itself so that it fires once per show; the next show adds it
			// again.
			alignmentGroup.selectedToggleProperty().removeListener(this);
			close();
		}
	};

	public int getSelectedIndex() {
		return alignmentGroup.getToggles().indexOf(alignmentGroup.getSelectedToggle());
	}

}
