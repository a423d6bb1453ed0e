package de.evbenia.model.ruleparsing.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Job for dropping elements onto navigation rule edit fields.
 * 
 */
public class DropNavigationRulesJob extends Transaction {

	/**
	 * Creates a new {@link DropNavigationRulesJob}.
	 */
	public DropNavigationRulesJob() {
		sameThread = false;
	}

	/** Reference to generate new job instances. */
	public static final CommandType COMMAND = new CommandType(DropNavigationRulesJob.class);

	private II18nMsg msg;

	public void execute(JobContext ctx) {
		if (ctx instanceof IReferenceContext) {
			// Reorder drops are not handled here; the job returns without opening a transaction.
			if (((IReferenceContext) ctx).reorder()) {
				return;
			}
			IReferenceContext refCtx = (IReferenceContext) ctx;
			final IRuleFacade ref = (IRuleFacade) refCtx.getReferenceElement();

			// All edits of one drop fall between this call and commitTransaction.
			ref.getUndoManager().addTransaction(this);

			// Convert (confirm) to Texts.
			List<String> paths = (List<String>) refCtx.getSourceElements().stream()
					.map(proposal -> ((IProposal) proposal).getText())
					.collect(Collectors.toList());

			handlePropertyDrop(ref, paths, false);

			ref.getUndoManager().commitTransaction();
		}
	}

	private void handlePropertyDrop(IRuleFacade facade, List<String> paths,
			boolean copy) {
		List<? extends IRuleFacade> siblings = facade.getSiblingList();
		boolean firstLoop = true;
		for (String path : paths) {
			// The first path goes to the drop target, each further one to the next sibling;
			// remaining paths are dropped when there is no sibling list or no further sibling.
			if (!firstLoop) {
				// Each further path goes to the next sibling.
				if (siblings == null) {
					return;
				}
				int pos = siblings.indexOf(facade);
				if (pos >= siblings.size() - 1) {
					System.out.println("TODO: create new column");
					return;
				}
				facade = siblings.get(pos + 1);
			}

			String old = facade.getRuleManager().getText();
			// Unchanged text runs no edit job, so msg keeps the earlier result.
			if (!old.equals(path)) {
				// Keep the old text as parameter, set the path and run the edit job.
				NavRuleManager mgr = facade.getRuleManager();
				JobContext ctx = new JobContext(facade);
				// The previous text is captured as parameter before setInitialText overwrites it.
				ctx.params = mgr.getText();
				mgr.setInitialText(path);
				ctx.queue = true;
				Transaction job = (Transaction) (Object) facade.getEditJobCommand().execute(ctx);
				// Only the last edit job's message is kept.
				msg = job.getMsg();
			}
			firstLoop = false;
		}
	}

	@Override
	public II18nMsg getMsg() {
		return msg;
	}

	/**
	 * Reference to a proposal object being dropped to an edit.
	 * 
	 */
	public static interface IProposal {

		/**
		 * Returns the internal string representation of this object.
		 * 
		 * @return text value
		 */
		String getText();

	}
}
