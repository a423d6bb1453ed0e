package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

public class FormatStringArea extends AbstractPresenter {

	@FXML
	private CheckBox multiline;

	public FormatStringArea() {
		super("fxml/tableview/config/format-string-area.fxml");
	}

	/**
	 * Nothing is wired here; all connections are made in setFormatter once a formatter is known.
	 */
	@Override
	protected void initializeContent() {
	}

	public void setFormatter(ToStringFormatter formatter) {
		getNode(); // Initialize fields.
		EditSupport.connect(multiline, formatter.multiLine, null, ViewConfigUndoEventKey.columnMultilineChanged,
				formatter.enablement());
	}

}
