/*
 * Duplicates the view description that the job context's primary element points at, using the view
 * manager of that view's class, and records the job for undo. Undo and redo only toggle the
 * deleted flag of the copy stored by execute, so execute must have run first.
 */
package de.evbenia.views.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.startup.StartUpManager;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.process.ViewManagerBase;

/**
 * Copies the view of the context; the copy follows its original. Undo deletes the copy again.
 */
public class CopyViewJob extends Transaction {

	public static final CommandType COMMAND = new CommandType(CopyViewJob.class);

	private IManaged copy;

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(JobContext ctx) {
		// Any other primary element makes the job do nothing and leaves no undo entry.
		if (!(ctx.getPrimaryElement() instanceof IViewDescription))
			return;
		IViewDescription view = (IViewDescription) ctx.getPrimaryElement();
		ViewDescriptionsManager vMgr = (ViewDescriptionsManager) StartUpManager.getDefault().getEnv()
				.getComponent("ViewDescriptionsManager");
		ViewManagerBase mgr = vMgr.getManager(view.getClass().getName());
		copy = (IManaged) mgr.copyViewDescription(view);
		registerUndo(ctx);
	}

	@Override
	public II18nMsg getMsg() {
		return I18NKeys.viewCopied;
	}

	@Override
	public void undo() {
		// The copy object is kept, so redo brings back the same view.
		copy.setDeleted(true);
	}

	@Override
	public void redo() {
		copy.setDeleted(false);
	}
}
