/*
 * Keys of the undo history texts of the table view configuration. Each key is the constant's name
 * with the prefix "ViewConfig.", and the text property is made only on first request.
 */
package de.evbenia.tableview.ui.config.control.transactions;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Undo history texts of the table view configuration.
 */
public enum ViewConfigUndoEventKey implements II18nMsg {

	hlNameChanged,
	hlCreated,
	hlDeleted,
	hlWidthChanged,
	lineDeleted,
	lineEditabilityChanged,
	columnRuleChanged,
	columnRuleRemoved,
	columnEditableChanged,
	columnAlignmentChanged,
	columnSequenceChanged,
	columnFormatChanged,
	no0ValuesChanged,
	columnMultilineChanged;

	private static final String KEY_PREFIX = "ViewConfig.";

	private StringProperty text;

	@Override
	public String getKey() {
		// For example, hlCreated gives "ViewConfig.hlCreated", so renaming a constant changes its
		// bundle key.
		return KEY_PREFIX + name();
	}

	@Override
	public final StringProperty text() {
		// refresh() is called only when the property is first made, not on later calls.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
