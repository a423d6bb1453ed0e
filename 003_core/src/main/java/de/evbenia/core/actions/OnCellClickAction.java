package de.evbenia.core.actions;

/**
 * An action run on a click into a table cell; columns keep it by its id.
 */
public class OnCellClickAction {

	public String id;

}
