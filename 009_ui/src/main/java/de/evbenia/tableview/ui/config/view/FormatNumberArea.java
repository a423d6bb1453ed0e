/*
 * Editor for a number formatter, with a pattern field, a locale choice box and an optional
 * checkbox for zero values. setFormatter connects each control to its formatter property, each
 * with an undo key and the formatter's enablement.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class FormatNumberArea extends AbstractPresenter {

	@FXML
	private TextField format;

	@FXML
	private ChoiceBox<String> locale;

	@FXML
	private CheckBox showNo0Values;

	/**
	 * Fixed at construction. When it is false, the checkbox is unmanaged, so the layout reserves
	 * no space for it, and it is never connected.
	 */
	private boolean showNo0Check;

	public FormatNumberArea(boolean showNo0Check) {
		super("fxml/tableview/config/format-number-area.fxml");
		this.showNo0Check = showNo0Check;
	}

	@Override
	protected void initializeContent() {
		if (!showNo0Check) {
			showNo0Values.setManaged(false);
		}
		EditSupport.addBGClickListener(getNode());
	}

	public void setFormatter(NumberFormatter formatter) {
		getNode(); // Initialize fields.
		format.promptTextProperty().bind(formatter.defaultFormat);
		EditSupport.connect(format, formatter.patternProperty, null, ViewConfigUndoEventKey.columnFormatChanged,
				formatter.enablement());
		// The locale choices come from formatter.getLocales(). Locale edits share the
		// columnFormatChanged undo key with pattern edits.
		EditSupport.connect(locale, formatter.localeProperty, formatter.getLocales(), null, null,
				ViewConfigUndoEventKey.columnFormatChanged, formatter.enablement());
		// The zero-values checkbox uses its own undo key, no0ValuesChanged.
		if (showNo0Check)
			EditSupport.connect(showNo0Values, formatter.no0Values, null, ViewConfigUndoEventKey.no0ValuesChanged,
					formatter.enablement());
	}

}
