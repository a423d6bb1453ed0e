package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.NewElementJob;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.tableview.ui.config.facades.LineFacade;

/**
 * A job to edit a line rule; the table's lines are built again. Giving the "new" line a rule
 * makes it a line rule of its own, which undo takes back.
 */
public class EditLineRuleJob extends EditNavRuleJob {

	public static final CommandType COMMAND = new CommandType(EditLineRuleJob.class);

	@Override
	public void execute(JobContext ctx) {
		if (done == null) {
			super.execute(ctx);
			if (done != null) {
				LineFacade line = (LineFacade) facade;
				if (line.use(null)) {
					NewElementJob job = new NewElementJob();
					job.element = line;
					newElementTransaction = job;
				}
				line.controller.updateLineContent(line);
			}
		}
	}

	@Override
	public void undo() {
		if (done != null && done) {
			if (!handleNewElementUndo())
				doUndo();
			done = false;
			LineFacade line = (LineFacade) facade;
			line.controller.updateLineContent(line);
		}
	}

	@Override
	public void redo() {
		if (done != null && !done) {
			if (!handleNewElementRedo())
				doRedo();
			done = true;
			LineFacade line = (LineFacade) facade;
			line.controller.updateLineContent(line);
		}
	}
}
