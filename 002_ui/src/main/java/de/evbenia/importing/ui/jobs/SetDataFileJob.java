package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;

/**
 * Loads the data file that is the primary element (e.g. chosen by "openFileDialog") into the
 * controller found at the anchor.
 */
public class SetDataFileJob extends Job {

	public static final CommandType COMMAND = new CommandType(SetDataFileJob.class);

	public SetDataFileJob() {
		sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {
		ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
		controller.setFileToImport((File) ctx.getPrimaryElement());
	}
}
