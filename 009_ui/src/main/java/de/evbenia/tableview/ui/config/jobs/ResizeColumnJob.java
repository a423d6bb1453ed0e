package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Records the resizing of a column for undo and redo. The width before the
 * resizing is stored.<br>
 * While a resizing of a headline is active, further width registrations for
 * the same headline create no new job. The active state ends 5s after the job
 * was created, when another headline is resized or when a cover transaction is
 * committed.
 */
public class ResizeColumnJob extends Transaction {

	/** The default command type. */
	public static final de.evbenia.core.commands.CommandType COMMAND = new CommandType(
			ResizeColumnJob.class);

	/** Reference the active job to prevent parallel ones to be operative. */
	private static ResizeColumnJob active;

	/**
	 * Registers the width of a headline before its resizing. A new job is only
	 * created if no resizing of the same headline is active.
	 * 
	 * @param hl       the headline facade
	 * @param oldWidth the width before resizing
	 */
	public static void registerWidth(HeadlineFacade hl, int oldWidth) {
		/*
		 * The active job is checked and replaced inside the lock as the timer may reset
		 * it meanwhile.
		 */
		synchronized (ResizeColumnJob.class) {
			// A job for another headline ends the active state, so a new job is created below.
			if (active != null && active.hl != hl) {
				active = null;
			}
			if (active == null) {
				// active is set before the job is registered, so width registrations for the same
				// headline add no new job.
				hl.controller.addAndCommitTransaction(active = new ResizeColumnJob(hl, oldWidth));
			}
		}
	}

	/**
	 * Opens a cover transaction on the controller which is committed by
	 * {@link #commitCover(TableConfigController)}.
	 * 
	 * @param controller the controller
	 */
	public static void registerCover(TableConfigController controller) {
		// A cover job has no headline and is not made active; it is populated only through
		// recorded operations.
		controller.addTransaction(new ResizeColumnJob(null, 0));
	}

	/**
	 * Completes the resizing process for which a former {@link #registerCover(TableConfigController)}
	 * was called.
	 * 
	 * @param controller the controller
	 */
	public static void commitCover(TableConfigController controller) {
		controller.commitTransaction();
		// Clearing active after the commit makes the next width registration start a new job.
		active = null;
	}

	/** The headline being resized. */
	public HeadlineFacade hl;
	/** The recent width. */
	public int oldWidth;

	/**
	 * Creates the job and schedules the end of its active state after 5s.
	 * 
	 * @param hl       the headline facade related to
	 * @param oldWidth the width before resizing
	 */
	public ResizeColumnJob(HeadlineFacade hl, int oldWidth) {
		this.hl = hl;
		this.oldWidth = oldWidth;
		// Daemon timer, so it never keeps the JVM alive; it fires once after 5000 ms and clears
		// active only if this job is still the active one.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (ResizeColumnJob.class) {
					if (active == ResizeColumnJob.this) {
						active = null;
						cancel();
					}
				}
			}
		}, 5000);
	}

	public boolean isPopulated() {
		// A job with a headline counts as populated even without recorded operations.
		if (hasOperations() || hl != null)
			return true;
		else
			return false;
	}

	/**
	 * The {@link Transaction}s {@link II18nMsg msg}.
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.hlWidthChanged;
	}

	/**
	 * With {@link Transaction#hasOperations()} the undo is delegated to the base
	 * class.<br>
	 * Otherwise this {@link #hl}'s width is set to the recently stored
	 * {@link #oldWidth}.
	 */
	@Override
	public void undo() {
		// Cover jobs replay recorded operations; single-headline jobs swap widths.
		if (hasOperations())
			super.undo();
		else
			doChange();
	}

	/**
	 * With {@link Transaction#hasOperations()} the redo is delegated to the base
	 * class.<br>
	 * Otherwise this {@link #hl}'s width is set to the recently stored
	 * {@link #oldWidth}.
	 */
	@Override
	public void redo() {
		if (!hasOperations())
			doChange();
		else {
			super.redo();
		}
	}

	/**
	 * Swapping {@link #oldWidth} and {@link #hl}'s width implements both undo
	 * and redo.
	 */
	private void doChange() {
		// Example: stored 100, current 150, so the width becomes 100 and 150 is stored; the next
		// call reverses it.
		int w = hl.getWidth();
		hl.setWidth(oldWidth);
		oldWidth = w;
	}
}
