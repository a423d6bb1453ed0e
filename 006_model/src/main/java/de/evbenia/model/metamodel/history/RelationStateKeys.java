/*
 * Lists relation and parent-child states as localizable message keys, each with a lazily created
 * text property.
 */
package de.evbenia.model.metamodel.history;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Relation state keys.
 */
public enum RelationStateKeys implements II18nMsg {

	relStateNone,
	relStateToOne,
	relStateToMany,
	pcStateNone,
	pcStateToOne,
	pcStateToMany,		
	;
	
	@Override
	public String getKey() {
		// The key is the prefix plus the name, for example "RelationStateKeys.pcStateToMany".
		return KEY_PREFIX + name();
	}

	private StringProperty text;

	public final StringProperty text() {
		// The property is created and refreshed only on first request.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

	private static final String KEY_PREFIX = "RelationStateKeys.";
}
