package de.evbenia.core.ui.controls.table;

import de.evbenia.core.commands.JobContext;

import javafx.scene.Node;

/**
 * A context of the elements of a table that also knows the cell the user acted on.
 */
public class CellJobContext extends JobContext {

	/** The cell the user acted on, may be <code>null</code>. */
	public Node cell;

	public CellJobContext(Object element) {
		super(element);
	}
}
