/*
 * Switches whether the line of the primary CellStatus is ignored, refreshes the status of each of
 * the line's cells so that they reflect the change, and closes the window found at the anchor.
 */
package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;

/**
 * Ignores the line of the {@link CellStatus} when merging, or activates it again.
 */
public class IgnoreLineJob extends Job {

	public static final CommandType COMMAND = new CommandType(IgnoreLineJob.class);

	@Override
	public void execute(JobContext ctx) {
		LineWrapper line = ((CellStatus) ctx.getPrimaryElement()).cell.line;
		// A toggle: running the job twice leaves the line as it was before.
		line.ignored = !line.ignored;
		for (CellWrapper cell : line.getAllCellWrappers())
			cell.updateStatus();
		((WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.anchor, WorkbenchWindow.class)).close();
	}
}
