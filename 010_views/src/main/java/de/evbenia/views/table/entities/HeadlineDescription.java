package de.evbenia.views.table.entities;

/**
 * One column heading of a table.
 */
public class HeadlineDescription {

	public String title;
	public int width = 100;
	/** Is the column fixed (not scrolled horizontally)? */
	public boolean fix;
	public int id;
}
