package de.evbenia.model.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.jobs.CloseDialogJob;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ui.rule.view.NavRuleField;

/**
 * Confirms a nav rule dialog. If the anchor node belongs to a {@link NavRuleField}
 * with an open nav rule editor, that editor is closed; otherwise the
 * {@link CloseDialogJob} is executed.
 */
public class ApplyNavRuleJob extends Job {

	public static final CommandType COMMAND = new CommandType(ApplyNavRuleJob.class);

	/*
	 * Inherited javadoc.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		// lets identify, if its a nav editor dialog
		@SuppressWarnings("unchecked")
		NavRuleField<IRuleFacade> field = (NavRuleField<IRuleFacade>) PropertyUtil.findPropertyValue(ctx.anchor, NavRuleField.class);
		// The editor is closed only when a field is found and its editor is open. In every other
		// case the whole dialog is closed instead.
		if ( field != null && field.navRuleEditor != null ) {
			field.navRuleEditor.close();
		} else {
			CloseDialogJob.COMMAND.execute(ctx);
		}
	}

}
