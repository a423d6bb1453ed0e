package de.evbenia.core.commands;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.Logger;

/**
 * Declares a command by its job class. Each execution runs a fresh instance of that class; the
 * command type decides the enablement and toggle state of a context.
 */
public class CommandType {

	public final Class<? extends Job> clazz;

	public CommandType(Class<? extends Job> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Enables the context unless its element manager refuses the command or editing.
	 */
	public void initializeContext(JobContext ctx) {
		IElementManager mgr = ctx.getElementManager();
		ctx.setEnabled(mgr == null || (mgr.isAllowed(this, ctx) && mgr.checkEditAllowance()));
	}

	/**
	 * Runs a new job instance with the context (a fresh one for null), on the calling thread if the
	 * job asks for it or the context is queued, else on a new thread. Failures are logged.
	 * 
	 * @return the job instance, or null if it could not be created
	 */
	public Job execute(JobContext ctx) {
		JobContext context = (ctx != null) ? ctx : new JobContext(null);
		Job job;
		try {
			job = clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			Logger.logInternalError(this, "cannot create job " + clazz.getName(), e);
			return null;
		}
		Runnable run = () -> {
			try {
				job.execute(context);
			} catch (Exception e) {
				Logger.logInternalError(job, "job failed: " + clazz.getName(), e);
			}
		};
		if (job.sameThread || context.queue)
			run.run();
		else
			ExecutionEngine.runInNewThread(run);
		return job;
	}

}
