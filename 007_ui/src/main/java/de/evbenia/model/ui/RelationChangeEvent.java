package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Changes of a relation in the metamodel editor, used as the message keys of their jobs. The metamodel
 * modifier applies them in the order declared here, so created comes first.
 */
public enum RelationChangeEvent implements II18nMsg {

	created ("RelationChangeEvent.created"),
	deleted ("RelationChangeEvent.deleted"),
	cardinalityChanged ("RelationChangeEvent.cardinalityChanged");

	public final String name;
	private StringProperty text;

	private RelationChangeEvent(String name) {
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
