/*
 * Lists the kinds of change a variable can undergo, each holding a message key that getKey returns
 * and a text property built on first use.
 */
package de.evbenia.model.ui.variables.control;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum VariableChangeEvent implements II18nMsg {

	created ("VariableChangeEvent.created"),
	deleted ("VariableChangeEvent.deleted"),
	nameChanged ("VariableChangeEvent.nameChanged"),
	typeChanged ("VariableChangeEvent.typeChanged"),
	ruleChanged ("VariableChangeEvent.ruleChanged");

	public final String name;
	private StringProperty text;

	private VariableChangeEvent(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}

	/**
	 * Creates the property only on the first call and runs refresh once then, so every later call
	 * returns that same property.
	 */
	public final StringProperty text() {
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
