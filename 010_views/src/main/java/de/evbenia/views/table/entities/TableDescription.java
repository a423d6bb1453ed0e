package de.evbenia.views.table.entities;

import de.evbenia.views.entities.ViewDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of a table view: its line rules, headlines, columns per line type and
 * variables. It is written and read by the TableDescriptionMemento.
 */
public class TableDescription extends ViewDescription {

	public String version;
	/** Description text of the view. */
	public String info;
	public String responsibility;
	public LineDescription rootLine;
	public List<LineDescription> childLines = new ArrayList<>();
	public List<HeadlineDescription> headlines = new ArrayList<>();
	public List<ColumnContainer> columns = new ArrayList<>();
	public List<VariableDescription> variables = new ArrayList<>();
}
