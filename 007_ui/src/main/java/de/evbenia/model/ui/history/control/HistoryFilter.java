package de.evbenia.model.ui.history.control;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A condition on the history records: the text is looked for, ignoring case, in the type name,
 * the property name and the value of a record. A blank text lets every record pass.
 */
public class HistoryFilter {

	public final StringProperty text = new SimpleStringProperty("");

	boolean matches(String typeName, String propName, String value) {
		String t = text.get().trim().toLowerCase();
		return t.isEmpty() || typeName.toLowerCase().contains(t) || propName.toLowerCase().contains(t)
				|| value.toLowerCase().contains(t);
	}
}
