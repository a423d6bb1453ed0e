package de.evbenia.model.ruleparsing.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;

import java.util.Objects;

/**
 * Undoable change of a rule text. The rule manager of the facade (the context's element) already
 * holds the new text; the context's params hold the old one. Undo and redo swap the two.
 */
public class EditNavRuleJob extends SetValueJob {

	public static final CommandType COMMAND = new CommandType(EditNavRuleJob.class);

	protected IRuleFacade facade;
	/** The text to set on the next undo or redo. */
	protected String oldRule;

	private II18nMsg msg;

	@Override
	public void execute(JobContext ctx) {
		if (done == null && ctx.getPrimaryElement() instanceof IRuleFacade) {
			facade = (IRuleFacade) ctx.getPrimaryElement();
			element = facade;
			oldRule = ctx.params != null ? ctx.params : "";
			msg = ctx.msg;
			if (!Objects.equals(oldRule, facade.getRuleManager().getText())) {
				UndoManager mgr = facade.getUndoManager();
				if (mgr != null)
					mgr.addAndCommitTransaction(this);
				done = true;
			}
		}
	}

	@Override
	public II18nMsg getMsg() {
		return msg != null ? msg : new I18NWrapper("rule changed");
	}

	@Override
	public void undo() {
		if (done != null && done) {
			doUndo();
			done = false;
		}
	}

	@Override
	public void redo() {
		if (done != null && !done) {
			doRedo();
			done = true;
		}
	}

	protected void doUndo() {
		swap();
	}

	protected void doRedo() {
		swap();
	}

	private void swap() {
		String current = facade.getRuleManager().getText();
		facade.getRuleManager().setInitialText(oldRule);
		oldRule = current;
	}
}
