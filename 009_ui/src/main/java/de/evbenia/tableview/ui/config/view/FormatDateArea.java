/*
 * Editor for a date formatter's pattern. setFormatter connects the text field to the pattern with
 * the columnFormatChanged undo key and the formatter's enablement, and shows the default format as
 * prompt text.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class FormatDateArea extends AbstractPresenter {

	@FXML
	private TextField format;

	public FormatDateArea() {
		super("fxml/tableview/config/format-date-area.fxml");
	}

	@Override
	protected void initializeContent() {
		EditSupport.addBGClickListener(getNode());
	}

	public void setFormatter(DateFormatter formatter) {
		getNode(); // Initialize fields.
		EditSupport.connect(format, formatter.patternProperty, null, ViewConfigUndoEventKey.columnFormatChanged,
				formatter.enablement());
		// The prompt text follows defaultFormat and is visible while the field is empty.
		format.promptTextProperty().bind(formatter.defaultFormat);
	}

}
