package de.evbenia.views.table.entities;

/**
 * A variable of a table view.
 */
public class VariableDescription {

	public String name;
	/** Name of the variable's type. */
	public String type;
	/** Rule giving the variable's value. */
	public String path;
}
