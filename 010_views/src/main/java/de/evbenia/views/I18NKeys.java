/*
 * Message keys of the views module as an enum. Each constant keeps its bundle key and creates its
 * text property on the first call to text(), refreshing it once before handing it out.
 */
package de.evbenia.views;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Message keys of the views. Each constant holds its bundle key, prefixed with the class that
 * reports it.
 */
public enum I18NKeys implements II18nMsg {

	copyOf("ViewManagerBase.copyOf"),
	defaultSection("ViewDescriptionsManager.defaultSection"),
	viewList("ViewDescriptionsManager.viewList"),
	newTableView("TableDescriptionManager.newTableView"),
	newHeadline("TableDescriptionManager.newHeadline"),
	tableDescriptions("TableDescriptionManager.tableDescriptions"),
	cannotReadView("TableDescriptionManager.cannotReadView"),
	viewCreated("NewViewJob.viewCreated"),
	viewCopied("CopyViewJob.viewCopied");

	public final String name;
	/**
	 * Null until text() is first called; later calls return the same property.
	 */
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
			// Refresh runs only when the property is created, not on later calls.
			refresh();
		}
		return text;
	}
}
