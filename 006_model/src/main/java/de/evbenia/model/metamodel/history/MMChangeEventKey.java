/*
 * Lists the change-history events for types, properties and relations as localizable message keys.
 * Each constant builds its key from a fixed prefix plus its own name, and creates its text
 * property only on first request, then calls the inherited refresh().
 */
package de.evbenia.model.metamodel.history;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Change history keys.
 */
public enum MMChangeEventKey implements II18nMsg {

	///////////////// type events ///////////////
	typeCreated,
	typeDeleted,
	typeNameChanged,
	typeHostChanged,
	typePrntChldChanged,
	
	/////////////// property events ////////////
	propCreated,
	propDeleted,
	propNameChanged,
	propTypeChanged,
	propFixedValuesChanged, 
	propDefltFormatChanged,
	propCopyChanged,
	propUniqueChanged,
	propCPathChanged, 
	
	/////////////// relation events ////////////
	relCreated,
	relDeleted,
	relStateChanged,
	
	/////////////// complexly composed events ////////////
	typeHistoryChanged,
	propHistoryChanged,
	relHistoryChanged,

	propDefltValueChanged,
	;
	
	@Override
	public String getKey() {
		// The key is the prefix followed by the constant name, so typeCreated gives
		// "MMAdminHistory.typeCreated".
		return KEY_PREFIX + name();
	}

	private StringProperty text;

	public final StringProperty text() {
		// Each enum constant is a single shared instance, so every caller of text() on it gets
		// this same property.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

	private static final String KEY_PREFIX = "MMAdminHistory.";
}
