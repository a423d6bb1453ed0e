/*
 * Message keys of this module: each constant's key is the name it is built with, and its text
 * property is created on first request, when refresh is called.
 */
package de.evbenia.startup;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Message keys for this module, prefixed with the class that reports them.
 */
public enum I18NKeys implements II18nMsg {

	cannotOpenRepository("StartUpManager.cannotOpenRepository"),
	saveProblem("RepositoryPersistor.saveProblem");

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
