/*
 * Job that opens the repository given as the job context's primary element, by passing its name to
 * StartUpManager.selectRepository with false; the job does not run on the caller's thread.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.entities.Repository;

/**
 * Opens the repository that is the primary element.
 */
public class SelectRepositoryJob extends Job {

	public static final CommandType COMMAND = new CommandType(SelectRepositoryJob.class);

	public SelectRepositoryJob() {
		// opening a repository loads its data
		sameThread = false;
	}

	@Override
	public synchronized void execute(JobContext ctx) {
		// Any other primary element, null included, makes the job do nothing.
		if (ctx.getPrimaryElement() instanceof Repository)
			StartUpManager.getDefault().selectRepository(((Repository) ctx.getPrimaryElement()).name, false);
	}
}
