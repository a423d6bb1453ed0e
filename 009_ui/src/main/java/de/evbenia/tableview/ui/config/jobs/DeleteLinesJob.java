package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Delete multiple lines at once.
 */
public class DeleteLinesJob extends Transaction {

	/**
	 * The {@link CommandType} for this {@link Transaction}.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(
			DeleteLinesJob.class,
			(ctx, prim) -> {
				ConfigViewJobSupport.checkEditable((JobContext) ctx);
				// Root rules and lines that are still new are never offered for deletion; execute
				// applies the same filter.
				if (prim instanceof LineFacade && !((LineFacade) prim).isRootRule()
						&& !((LineFacade) prim).isNew())
					return true;
				else
					return false;
			});

	/** Indicator for being done. */
	private Boolean done;
	/** The actual lines to be deleted. */
	private List<LineFacade> deletedLines;

	/**
	 * Default constructor.
	 */
	public DeleteLinesJob() {
		sameThread = false;
		deletedLines = new LinkedList<>();
	}

	/**
	 * Deletes multiple lines at once.
	 */
	public void execute(JobContext ctx) {
		// done stays null until the first successful execute, so later execute calls on a
		// registered job do nothing.
		if (done == null) {
			List<Object> elements = new LinkedList<>(ctx.getElements());
			// The first element's controller opens the line-rules transaction; if the first
			// element is not a LineFacade, nothing is deleted, even when later elements are lines.
			if (!elements.isEmpty() && elements.get(0) instanceof LineFacade) {
				((LineFacade) elements.get(0)).controller.lineRules.startTransaction();
				for (Object o : elements) {
					LineFacade line = null;
					if (o instanceof LineFacade) {
						line = (LineFacade) o;
						if (line.isRootRule() || line.isNew())
							line = null;
					}
					if (line != null) {
						line.setDeleted(true);
						deletedLines.add(line);
					}
				}
				((LineFacade) elements.get(0)).controller.lineRules.commitTransaction();
				// Without any deleted line the job is not registered and done stays null, so undo
				// and redo do nothing.
				if (!deletedLines.isEmpty()) {
					deletedLines.get(0).controller.addAndCommitTransaction(this);
					done = true;
				}
			}
		}
	}

	/**
	 * Recover all deleted lines. For this the lines need to be sorted in reverse
	 * order and then sequentially brought back to live.
	 */
	@Override
	public void undo() {
		// done alternates between true and false so undo and redo can only follow each other; each
		// reverses the list, so lines come back in the opposite order to their deletion.
		if (done != null && done) {
			Collections.reverse(deletedLines);
			deletedLines.get(0).controller.lineRules.startTransaction();
			for (LineFacade hl : deletedLines) {
				hl.setDeleted(false);
			}
			deletedLines.get(0).controller.lineRules.commitTransaction();
			done = false;
		}
	}

	/**
	 * Deletes all lines again. For this the lines need to be sorted in a reverse
	 * order and then sequentially deleted.
	 */
	@Override
	public void redo() {
		if (done != null && !done) {
			Collections.reverse(deletedLines);
			deletedLines.get(0).controller.lineRules.startTransaction();
			for (LineFacade hl : deletedLines) {
				hl.setDeleted(true);
			}
			deletedLines.get(0).controller.lineRules.commitTransaction();
			done = true;
		}
	}

	/**
	 * The {@link Transaction}s {@link II18nMsg msg}.
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.lineDeleted;
	}
}
