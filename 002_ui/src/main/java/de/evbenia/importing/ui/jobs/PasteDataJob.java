package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.ui.control.ImportController;

/**
 * Loads the text of the system clipboard into the controller found at the anchor.
 */
public class PasteDataJob extends Job {

	public static final CommandType COMMAND = new CommandType(PasteDataJob.class);

	@Override
	public void execute(JobContext ctx) {
		((ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class)).loadClipboardData();
	}
}
