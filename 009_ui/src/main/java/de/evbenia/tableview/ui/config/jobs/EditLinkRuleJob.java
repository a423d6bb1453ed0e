package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.tableview.ui.config.facades.LinkFacade;

/**
 * A job to edit the link rule of a column; the changed rule is saved with the table
 * description.
 */
public class EditLinkRuleJob extends EditNavRuleJob {

	public static final CommandType COMMAND = new CommandType(EditLinkRuleJob.class);

	@Override
	public void execute(JobContext ctx) {
		if (done == null) {
			super.execute(ctx);
			if (done != null)
				persist();
		}
	}

	@Override
	protected void doUndo() {
		super.doUndo();
		persist();
	}

	@Override
	protected void doRedo() {
		super.doRedo();
		persist();
	}

	private void persist() {
		((LinkFacade) facade).column.container.controller.persistTableDescription();
	}
}
