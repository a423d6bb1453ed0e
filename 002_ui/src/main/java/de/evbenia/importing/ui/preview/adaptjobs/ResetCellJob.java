package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.ui.control.ImportController;

/**
 * Resets the cell of the {@link CellStatus} to the value in the model (params
 * {@value #ORIGINAL}) or to the imported value (any other params) and matches the line again,
 * as after an edit of the cell.
 */
public class ResetCellJob extends Job {

	public static final CommandType COMMAND = new CommandType(ResetCellJob.class);

	public static final String ORIGINAL = "original";

	public ResetCellJob() {
		sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {
		CellStatus status = (CellStatus) ctx.getPrimaryElement();
		CellWrapper cell = status.cell;
		if (ORIGINAL.equals(ctx.params))
			cell.resetToOriginalValue();
		else
			status.resetToImportedValue(cell.line);
		((ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class)).adaptRelationCells(cell.line, cell, false);
		((WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.anchor, WorkbenchWindow.class)).close();
	}
}
