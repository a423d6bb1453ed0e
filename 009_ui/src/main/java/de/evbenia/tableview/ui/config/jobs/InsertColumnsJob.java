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
 * Insert multiple new columns at once.
 */
public class InsertColumnsJob extends Transaction {

	/**
	 * The {@link CommandType} for this {@link Transaction}. This {@link CommandType}
	 * listens for {@link HeadlineFacade} {@link AObjectFacadeBase}s and
	 * {@link TreeTableColumn} primaries.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(
			InsertColumnsJob.class,
			(ctx, prim) -> {
				ConfigViewJobSupport.checkEditable((JobContext) ctx);
				if (!(prim instanceof TreeTableColumn) && !(prim instanceof HeadlineFacade)) {
					return false;
				} else
					return true;
			});

	/** The new headline facades. */
	private List<HeadlineFacade> hls;

	/**
	 * Default constructor.
	 */
	public InsertColumnsJob() {
		sameThread = false;
		hls = new LinkedList<>();
	}

	/**
	 * Insert new headlines.
	 */
	public void execute(JobContext ctx) {
		// ref is the first element that resolves to a headline; count is 1 for ref plus each
		// further HeadlineFacade element. Example: [column of A, B, C] gives ref A and count 3.
		HeadlineFacade ref = null;
		int count = 1;
		for (Object o : ctx.getElements()) {
			if (ref == null) {
				if (o instanceof TreeTableColumn) {
					ref = (HeadlineFacade) ((TreeTableColumn) o).getUserData();
				} else if (o instanceof HeadlineFacade) {
					ref = (HeadlineFacade) o;
				}
			}
			if (o instanceof HeadlineFacade && o != ref) {
				count++;
			}
		}
		if (ref != null) {
			// The transaction is opened before insertColumn so its changes belong to this job, and
			// is committed afterwards.
			ref.controller.addTransaction(this);
			hls.addAll(ref.controller.insertColumn(ref, count));
			ref.controller.commitTransaction();
		}
	}

	/**
	 * Delete inserted headlines. For this the headline facades must be reversed
	 * first.
	 */
	@Override
	public void undo() {
		// Inserted headlines are deleted in reverse order; redo reverses again and restores them
		// in insertion order.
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
	 * Recover the inserted headlines.
	 */
	@Override
	public void redo() {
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
	 * The {@link Transaction}s {@link II18nMsg msg}.
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.hlCreated;
	}
}
