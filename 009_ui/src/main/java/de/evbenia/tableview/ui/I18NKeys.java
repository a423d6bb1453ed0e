package de.evbenia.tableview.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Message keys of the table view. Each constant holds its bundle key, prefixed with the class that
 * shows it.
 */
public enum I18NKeys implements II18nMsg {

	hiddenText("CellElement.hiddenText"),
	errorText("CellElement.errorText"),
	tempColumnName("ColumnFacade.tempColumnName"),
	lineTitle("LineFacade.lineTitle"),
	/** Parameters: total, visible and selected lines, the selected element. */
	statusText("TableStatistics.statusText");

	public final String name;
	private StringProperty text;

	private I18NKeys(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return this.name;
	}

	@Override
	public final StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
