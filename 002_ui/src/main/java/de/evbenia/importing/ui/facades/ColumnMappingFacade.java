/*
 * Wraps one column mapping for the import controller, together with an observable width. Edits
 * reported to it are ignored.
 */
package de.evbenia.importing.ui.facades;

import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.ui.control.ImportController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Intermediate description, being created to hold the content of a column mapping.
 */
public class ColumnMappingFacade implements IChangeListener {

	public final ImportController controller;
	public ColumnMapping mapping;

	/**
	 * Observable width, initially 0.
	 */
	public IntegerProperty width = new SimpleIntegerProperty();

	public ColumnMappingFacade(ImportController controller, ColumnMapping mapping) {
		this.controller = controller;
		this.mapping = mapping;
	}

	@Override
	public void applyEdit(String old, String current) {
	}

	@Override
	public String toString() {
		// Appends the mapping's text to the default object text.
		return super.toString() + ": " + mapping.getText();
	}
}
