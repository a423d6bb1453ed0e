package de.evbenia.core.jobs;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;

/**
 * A unit of background work that reports to the {@link ExecutionEngine}: it is tracked while
 * running, and a long-lasting task publishes its message (and progress) as the status.
 */
public abstract class Task implements Runnable {

	/** Milliseconds to wait before running, set by {@link ExecutionEngine#schedule(Task, long)}. */
	public long delay;
	public final boolean longLasting;
	public II18nMsg msg;

	private II18nMsg progressKey;
	private II18nMsg msgBeforeProgress;
	private int total;
	private int steps;
	private int percent;

	public Task(II18nMsg msg, boolean longLasting) {
		this.msg = msg;
		this.longLasting = longLasting;
	}

	public abstract void execute();

	@Override
	public void run() {
		if (delay > 0)
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// run at once
			}
		ExecutionEngine.taskStarted(this);
		try {
			execute();
		} catch (Throwable e) {
			ExecutionEngine.handleException(e);
		} finally {
			ExecutionEngine.taskFinished(this);
		}
	}

	public void setMsg(II18nMsg msg) {
		this.msg = msg;
		ExecutionEngine.taskTextChanged(this);
	}

	/**
	 * Starts counting total steps; the message becomes the key with the percentage done.
	 */
	public void startProgressTask(II18nMsg key, int total) {
		if (progressKey == null)
			msgBeforeProgress = msg;
		progressKey = key;
		this.total = total;
		steps = 0;
		percent = -1;
		showProgress();
	}

	public void stepProgress() {
		if (progressKey != null) {
			steps++;
			showProgress();
		}
	}

	/**
	 * Ends the counting and restores the message given before it.
	 */
	public void resetProgress() {
		if (progressKey != null) {
			progressKey = null;
			setMsg(msgBeforeProgress);
		}
	}

	private void showProgress() {
		int p = (total > 0) ? (int) Math.min(100, 100L * steps / total) : 100;
		if (p != percent) {
			percent = p;
			setMsg(new I18NMessage(progressKey, p + "%"));
		}
	}

}
