package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;

/**
 * Job to close the window that contains the anchor of the context.
 */
public class CloseDialogJob extends Job {

	public static final CommandType COMMAND = new CommandType(CloseDialogJob.class);

	@Override
	public void execute(JobContext ctx) {
		((WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.getAnchor(), WorkbenchWindow.class)).close();
	}
}
