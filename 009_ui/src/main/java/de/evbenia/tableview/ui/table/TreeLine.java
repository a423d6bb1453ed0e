package de.evbenia.tableview.ui.table;

import de.evbenia.tableview.ui.view.control.LineElement;

import javafx.scene.control.TreeItem;

/**
 * A row of a table view, holding its line; the children are the lines of the child rules.
 */
public class TreeLine extends TreeItem<LineElement> {

	public TreeLine(LineElement line) {
		super(line);
	}
}
