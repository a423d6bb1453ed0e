package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Changes of a metamodel type, used as the message keys of their jobs. The metamodel
 * modifier applies them in the order declared here, so created comes first.
 */
public enum TypeChangeEvent implements II18nMsg {

	created ("TypeChangeEvent.created"),
	deleted ("TypeChangeEvent.deleted"),
	nameChanged ("TypeChangeEvent.nameChanged"),
	displayChanged ("TypeChangeEvent.displayChanged"),
	hostTypeChanged ("TypeChangeEvent.hostTypeChanged"),
	moved ("TypeChangeEvent.moved"),
	parentChildChanged ("TypeChangeEvent.parentChildChanged"),
	descriptionChanged ("TypeChangeEvent.descriptionChanged"),
	responsibleChanged ("TypeChangeEvent.responsibleChanged"),
	colorChanged ("TypeChangeEvent.colorChanged"),
	historyChanged ("TypeChangeEvent.historyChanged");

	public final String name;
	private StringProperty text;

	private TypeChangeEvent(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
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
