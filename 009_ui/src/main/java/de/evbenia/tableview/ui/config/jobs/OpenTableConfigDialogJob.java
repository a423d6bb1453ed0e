/*
 * Finds the table configuration controller for the job's context and, only if one exists, runs the
 * dialog-opening command on a new context that carries that controller, the caller's anchor and
 * the window id.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.jobs.OpenDialogJob;
import de.evbenia.tableview.ui.config.control.TableConfigController;

/**
 * Opens the configuration dialog of a table view (window {@value #WINDOW_ID}).
 */
public class OpenTableConfigDialogJob extends Job {

	public static final CommandType COMMAND = new CommandType(OpenTableConfigDialogJob.class);

	private static final String WINDOW_ID = "TableConfigDialog";

	@Override
	public void execute(JobContext ctx) {
		TableConfigController controller = ConfigViewJobSupport.getController(ctx);
		if (controller != null) {
			JobContext dialogCtx = new JobContext(controller);
			dialogCtx.anchor = ctx.anchor;
			// The window id is handed over as the new context's params.
			dialogCtx.params = WINDOW_ID;
			OpenDialogJob.COMMAND.execute(dialogCtx);
		}
	}
}
