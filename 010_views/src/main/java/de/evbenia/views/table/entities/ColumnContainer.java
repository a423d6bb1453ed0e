package de.evbenia.views.table.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of the lines of one type, in the order of the headlines.
 */
public class ColumnContainer {

	/** Name of the lines' type. */
	public String typeName;
	public List<ColumnDescription> columns = new ArrayList<>();
	public List<SubviewDescription> subviews = new ArrayList<>();
}
