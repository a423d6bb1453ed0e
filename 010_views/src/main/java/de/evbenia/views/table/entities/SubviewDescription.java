package de.evbenia.views.table.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A table nested in a column container, reached by a path from its lines.
 */
public class SubviewDescription {

	public String name;
	public String path;
	public LineDescription rootLine;
	public List<LineDescription> childLines = new ArrayList<>();
	public List<HeadlineDescription> headlines = new ArrayList<>();
	public List<ColumnContainer> columns = new ArrayList<>();
	public List<VariableDescription> variables = new ArrayList<>();
}
