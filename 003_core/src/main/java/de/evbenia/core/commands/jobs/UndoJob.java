package de.evbenia.core.commands.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.undo.UndoService;

/**
 * The global undo: undos the last transaction of the active area's undo manager.
 */
public class UndoJob extends Job {

	public static final CommandType COMMAND = new CommandType(UndoJob.class);

	@Override
	public void execute(JobContext ctx) {
		UndoService.getDefault().undo();
	}
}
