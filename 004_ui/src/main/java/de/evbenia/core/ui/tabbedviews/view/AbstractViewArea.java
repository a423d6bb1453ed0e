package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Base of the views shown in tabs. Every view is known to the {@link ViewWindowsManager}.
 */
public abstract class AbstractViewArea extends AbstractPresenter implements IViewArea {

	private final StringProperty title = new SimpleStringProperty();

	public AbstractViewArea(String fxml) {
		super(fxml);
		ViewWindowsManager.getDefault().addView(this);
	}

	/**
	 * @return the key telling which content the view shows
	 */
	public abstract Object getViewKey();

	/**
	 * @return the title of the view's tab
	 */
	public StringProperty getTitleProperty() {
		return title;
	}

	/**
	 * @return false to keep the view open
	 */
	public boolean canClose() {
		return true;
	}
}
