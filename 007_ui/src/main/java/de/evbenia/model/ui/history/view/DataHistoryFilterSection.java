/*
 * Connects one text field and one remove button to a single history filter of the connector. Edits
 * flow straight into the filter, and removal drops the filter from the connector's list.
 */
package de.evbenia.model.ui.history.view;

import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.ui.history.control.DataHistoryConnector;
import de.evbenia.model.ui.history.control.HistoryFilter;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * Edits one filter of the history dialog; its node carries the filter as user data.
 */
public class DataHistoryFilterSection extends AbstractPresenter {

	private final DataHistoryConnector connector;
	private final HistoryFilter filter;

	@FXML
	private TextField filterText;

	@FXML
	private Button removeButton;

	public DataHistoryFilterSection(DataHistoryConnector connector, HistoryFilter filter) {
		// The cast selects the String-taking superclass constructor for a null argument.
		super((String) null);
		this.connector = connector;
		this.filter = filter;
	}

	@Override
	protected void initializeContent() {
		// Lets code that holds only the node find the filter it edits.
		getNode().setUserData(filter);
		// Typing updates the filter text, which the connector's filters read on its next rebuild.
		filterText.textProperty().bindBidirectional(filter.text);
		// Only the filter list changes here; this section does not detach its own node.
		removeButton.setOnAction(e -> connector.filters.remove(filter));
	}
}
