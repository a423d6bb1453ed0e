package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Changes of a property in the metamodel editor, used as the message keys of their jobs. The metamodel
 * modifier applies them in the order declared here, so created comes first.
 */
public enum PropertyChangeEvent implements II18nMsg {

	created ("PropertyChangeEvent.created"),
	deleted ("PropertyChangeEvent.deleted"),
	nameChanged ("PropertyChangeEvent.nameChanged"),
	typeChanged ("PropertyChangeEvent.typeChanged"),
	fixedValuesChanged ("PropertyChangeEvent.fixedValuesChanged"),
	defaultFormatChanged ("PropertyChangeEvent.defaultFormatChanged"),
	displayChanged ("PropertyChangeEvent.displayChanged"),
	copyChanged ("PropertyChangeEvent.copyChanged"),
	uniqueChanged ("PropertyChangeEvent.uniqueChanged"),
	historyChanged ("PropertyChangeEvent.historyChanged"),
	defltValueChanged ("PropertyChangeEvent.defltValueChanged"),
	descriptionChanged ("PropertyChangeEvent.descriptionChanged"),
	responsibleChanged ("PropertyChangeEvent.responsibleChanged"),
	moved ("PropertyChangeEvent.moved"),
	controlledPathChanged ("PropertyChangeEvent.controlledPathChanged");

	public final String name;
	private StringProperty text;

	private PropertyChangeEvent(String name) {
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
