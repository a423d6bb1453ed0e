package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.TreeTableColumn;

/**
 * Delete multiple headlines at once.
 */
public class DeleteColumnsJob extends Transaction {

	/**
	 * The {@link CommandType} for this {@link Transaction}. This {@link CommandType}
	 * listens for {@link HeadlineFacade} {@link AObjectFacadeBase}s and
	 * {@link TreeTableColumn} primaries.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(
			DeleteColumnsJob.class,
			(ctx, prim) -> {
				// The editability check runs before the type test, so it is applied to every
				// primary offered to this command, whatever its type.
				ConfigViewJobSupport.checkEditable((JobContext) ctx);
				if (!(prim instanceof TreeTableColumn) && !(prim instanceof HeadlineFacade)) {
					return false;
				} else
					return true;
			});

	/** The headlines to be deleted. */
	private List<HeadlineFacade> hls;

	/**
	 * Default constructor.
	 */
	public DeleteColumnsJob() {
		sameThread = false;
		hls = new LinkedList<>();
	}

	/**
	 * To delete headlines directly or via {@link TreeTableColumn}s.
	 */
	public void execute(JobContext ctx) {
		// Iterates over a copy of the context elements, so changes made to the context's list
		// while deleting don't disturb the loop.
		for (Object o : new LinkedList<Object>(ctx.getElements())) {
			HeadlineFacade hl = null;
			if (o instanceof TreeTableColumn) {
				// A column reaches its headline through its user data; a column whose user data is
				// null is skipped.
				hl = (HeadlineFacade) ((TreeTableColumn) o).getUserData();
			} else if (o instanceof HeadlineFacade) {
				hl = (HeadlineFacade) o;
			}
			if (hl != null) {
				hl.setDeleted(true);
				hls.add(hl);
			}
		}
		// The job is registered only when at least one headline was marked deleted; undo and redo
		// rely on hls.get(0) existing.
		if (!hls.isEmpty())
			hls.get(0).controller.addAndCommitTransaction(this);
	}

	/**
	 * Headlines are recovered. For undoing the headlines sequence is inverted.
	 */
	@Override
	public void undo() {
		// Undo and redo each reverse the list, so undo restores in the opposite order to the
		// deletion and redo deletes again in the original order.
		Collections.reverse(hls);
		TransactionalList<HeadlineFacade> list = hls.get(0).controller.headlines;
		synchronized (list) {
			list.startTransaction();
			for (HeadlineFacade hl : hls) {
				hl.setDeleted(false);
			}
			list.commitTransaction();
		}
	}

	/**
	 * Headlines are deleted.<br>
	 * In case of a former undo then the headlines sequence is inverted.
	 */
	@Override
	public void redo() {
		Collections.reverse(hls);
		TransactionalList<HeadlineFacade> list = hls.get(0).controller.headlines;
		synchronized (list) {
			list.startTransaction();
			for (HeadlineFacade hl : hls) {
				hl.setDeleted(true);
			}
			list.commitTransaction();
		}
	}

	/**
	 * The {@link Transaction}s {@link II18nMsg msg}.
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.hlDeleted;
	}
}
