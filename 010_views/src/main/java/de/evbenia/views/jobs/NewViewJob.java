package de.evbenia.views.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.startup.StartUpManager;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewManagerBase;

/**
 * Creates a new view of the kind named by the command's parameter (the id of its view manager)
 * after the view, or in the section, of the context. Undo deletes it again.
 */
public class NewViewJob extends Transaction {

	public static final CommandType COMMAND = new CommandType(NewViewJob.class);

	private IManaged view;

	@Override
	public void execute(JobContext ctx) {
		ViewManagerBase<?> mgr = (ViewManagerBase<?>) StartUpManager.getDefault().getEnv().getComponent(ctx.params);
		view = (IManaged) mgr.newViewDescription(ctx.getPrimaryElement());
		if (view != null)
			registerUndo(ctx);
	}

	@Override
	public II18nMsg getMsg() {
		return I18NKeys.viewCreated;
	}

	@Override
	public void undo() {
		view.setDeleted(true);
	}

	@Override
	public void redo() {
		view.setDeleted(false);
	}
}
