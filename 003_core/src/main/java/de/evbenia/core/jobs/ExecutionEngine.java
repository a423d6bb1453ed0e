/*
 * Runs Runnables and Task objects on one shared, lazily created thread pool and tracks each Task
 * in two collections: scheduled when submitted, then running once taskStarted moves it, until
 * taskFinished removes it. taskStarted must precede taskFinished for a task, and taskFinished
 * wakes any thread blocked in join on that task's monitor. Long-lasting tasks form a stack whose
 * top supplies the text published through the msg property. The active flag stops new submissions,
 * and runCollectively merges repeated requests for the same runnable into one delayed run.
 */
package de.evbenia.core.jobs;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ExecutionEngine {

	public static final int MONITOR_STEPTIME = 500;

	private static ExecutionEngine singleton;
	/**
	 * When false, runInNewThread and runCollectively return without running anything, while
	 * schedule still records the task as scheduled but does not submit it.
	 */
	public static boolean active = true;
	
	public interface IExecutor {
		public void execute(final Runnable runnable);
	}

	final static synchronized ExecutionEngine getDefault() {
		if (singleton == null)
			singleton = new ExecutionEngine();
		return singleton;
	}

	private static ThreadPoolExecutor executor;

	private final static synchronized ThreadPoolExecutor getExecutor() {
		if (executor == null)
			executor = new ThreadPoolExecutor(0,1000, 1, TimeUnit.SECONDS,new SynchronousQueue<Runnable>());
		return executor;
	}
	
	/**
	 * Tasks submitted but not yet started; taskStarted removes them, and isScheduled and join read
	 * this set.
	 */
	private static Set<Task> scheduledTasks = Collections.synchronizedSet(new HashSet<Task>());
	
	private static Vector<Task> runningTasks = new Vector<>();

	/**
	 * Runs the task in a new thread, exactly like {@link #runInNewThread(Runnable)}.
	 * 
	 * @param task The task.
	 * @return the task.
	 */
	@Deprecated
	public final static Task execute(Task task) {
		runInNewThread(task);
		return task;
	}
	
	/**
	 * A Task is recorded before submission so that isScheduled and join see it even before a pool
	 * thread picks it up. When the pool is saturated, the caller blocks, retrying every 100 ms;
	 * any other failure is logged and the runnable is dropped.
	 */
	public final static void runInNewThread(Runnable runnable) {
		if (!active)
			return;
		if (runnable instanceof Task)
			scheduledTasks.add((Task) runnable);
		// retry as long as the pool rejects the runnable
		for (;;)
		try {
			getExecutor().execute(runnable);
			break;
		} catch (RejectedExecutionException ex) {
			Logger.logInternalError(ExecutionEngine.class, "too many jobs running in parallel", ex);
			try {Thread.sleep(100);} catch (InterruptedException e1) {}
		} catch (Throwable ex) {
			handleException(ex);
			break;
		}
	}

	/**
	 * The delay is slept on the pool thread, so the caller returns at once. A Task passed here is
	 * not added to the scheduled set, and a rejected submission is only logged, not retried.
	 */
	public final static void runInNewThread(final long delay, final Runnable runnable) {
		if (!active)
			return;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {Thread.sleep(delay);} catch (InterruptedException e1) {}
				runnable.run();
			}
		};
		try {
			getExecutor().execute(r);
		} catch (Throwable ex) {
			handleException(ex);
		}
	}

	/**
	 * Runnables waiting in runCollectively, guarded by the ExecutionEngine.class monitor that both
	 * the synchronized method and the block in the worker use.
	 */
	private static final Set<Runnable> cache = new HashSet<>(); 

	/**
	 * delay can be zero. The runnable will be running after the delay, or not at all.
	 * @param delay Time for waiting before running.
	 * @param runnable The Runnable.
	 */
	public final static synchronized void runCollectively(final long delay, final Runnable runnable) {
		// Collapses bursts: three calls with the same runnable within its delay produce a single
		// run after the first call's delay.
		if (cache.contains(runnable))
			return; // already scheduled
		if (!active)
			return;
		if (cache.add(runnable)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {Thread.sleep(delay);} catch (InterruptedException e1) {}
					boolean removed;
					// Only the thread that actually removes the runnable runs it, so each pending
					// entry runs at most once, and a call arriving after this removal starts a new
					// round.
					synchronized (ExecutionEngine.class) {
						removed = cache.remove(runnable);
					}
					if (removed)
						runnable.run();
				}
			};
			try {
				getExecutor().execute(r);
			} catch (Throwable ex) {
				handleException(ex);
			}
		}
	}
	
	/**
	 * Unlike runInNewThread, a rejection here is not retried and the exception reaches the caller,
	 * with the task left in the scheduled set.
	 */
	public final static void schedule(Task task, long delay) {
		if (task == null)
			return;
		task.delay = delay;
		scheduledTasks.add(task);
		if (active)
			getExecutor().execute(task);
	}
	
	public final static boolean isScheduled(Task task) {
		return scheduledTasks.contains(task);
	}
	
	/**
	 * The check and the wait happen under the task's monitor, which taskFinished must also take to
	 * notify, so a finish cannot slip in between them unnoticed. Returns early on interrupt.
	 */
	public final static void join(Task task) {
		synchronized (task) {
			if (scheduledTasks.contains(task) || runningTasks.contains(task)) {
				try {task.wait();} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Stack of running long-lasting tasks; the last element is the one whose message is shown.
	 */
	private static Vector<Task> longLastingTasks = new Vector<>();

	public final static Task getActualTask() {
		try {
			return longLastingTasks.lastElement();
		} catch (NoSuchElementException e) {
			return null;
		} 
	}

	public final static void handleException(Throwable e) {
		Logger.logInternalError(ExecutionEngine.class, "Job finished with errors", e);
	}

	/**
	 * Holds the message of the topmost long-lasting task, or null when there is none; it is set on
	 * whichever thread starts, finishes or renames a task.
	 */
	public final static ObjectProperty<II18nMsg> msg = new SimpleObjectProperty<>(); 

	public final static void setMsg(II18nMsg text) {
		msg.set(text);
	}

	public final static II18nMsg getMsg() {
		return msg.get();
	}

	public final static void taskStarted(Task task) {
		runningTasks.add(task);
		scheduledTasks.remove(task);
		if (task.longLasting) {
			synchronized (longLastingTasks) {
				// The contains check keeps a task from being pushed twice if taskStarted is called
				// again for it.
				if (!longLastingTasks.contains(task)) {
					longLastingTasks.add(task);
					setMsg(task.msg);
				}
			}
		}
	}

	/**
	 * Pops the task, shows the message of the task below it or null, then removes it from the
	 * running list before notifying, so a join that takes the monitor afterwards no longer finds
	 * it and does not wait.
	 */
	public final static void taskFinished(Task task) {
		if (task.longLasting) {
			synchronized (longLastingTasks) {
				longLastingTasks.remove(task);
				if (!longLastingTasks.isEmpty())
					setMsg(longLastingTasks.lastElement().msg);
				else
					setMsg(null);
			}
		}
		runningTasks.remove(task);
		synchronized (task) {
			task.notifyAll();
		}
	}

	/**
	 * Publishes the new text even when the task is not at the top of the stack.
	 */
	public static final void taskTextChanged(Task task) {
		if (task.longLasting && task.msg != null)
			setMsg(task.msg);
	}

}
