package de.evbenia.core.commands.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.undo.UndoService;

/**
 * The global redo: redos the last transaction of the active area's undo manager.
 */
public class RedoJob extends Job {

	public static final CommandType COMMAND = new CommandType(RedoJob.class);

	@Override
	public void execute(JobContext ctx) {
		UndoService.getDefault().redo();
	}
}
