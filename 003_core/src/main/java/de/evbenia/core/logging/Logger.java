/*
 * Central reporting: each method builds a Message and publishes it through the message property,
 * whose listeners run synchronously and may mark it eaten or record a user decision. Messages not
 * eaten are printed to standard output with their cause chain and children. The DEBUG level gates
 * info and debug output. A static initializer routes uncaught exceptions of every thread to
 * logInternalError, which stops recursion within a thread.
 */
package de.evbenia.core.logging;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.license.RestartException;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Logger {
	
	public static String VERSION_STRING = "6.1.7";
	public static int VERSION = 6017;
	public static String BUILD_ID = "R-"; 

	public static final int DEBUG_ERROR = 0;
	public static final int DEBUG_INFO = 1;
	public static final int DEBUG_DEBUG = 2;
	public static int DEBUG = DEBUG_ERROR;

	public static void showMessage(II18nMsg msg) {
		Logger.logMessage(Message.createInfoMessage(msg));
	}
	
	/**
	 * Same as an error report shown to the user, but with severity forced to 1.
	 */
	public static void showMessage(II18nMsg msg, Throwable e) {
		Message message = Message.createErrorMessage(null, msg, true, e);
		message.severity = 1;
		Logger.logMessage(message);
	}

	/**
	 * The memorizer's state is remembered only when its toggle was on and a listener set
	 * dontShowAgain.
	 */
	public static void showMessageWithToggle(II18nMsg msg, IToggleStateMemorizer memorizer) {
		if (Logger.logMessage(Message.createInfoMessage(msg), memorizer.getToggleState()))
			memorizer.rememberToggleState();
	}
	
	public static void logError(Object thrower, II18nMsg msg) {
		Logger.logMessage(Message.createErrorMessage(thrower, msg, false, null));
	}
	
	public static void logError(Object thrower, II18nMsg msg, Throwable e) {
		Logger.logMessage(Message.createErrorMessage(thrower, msg, false, e));
	}

	
	/**
	 * Threads currently inside logInternalError; the method is synchronized, and its monitor is
	 * re-entrant, so a listener that logs again re-enters on the same thread.
	 */
	private static Set<Thread> loggingInternalError = new HashSet<>();

	public static synchronized void logInternalError(Object thrower, String text, Throwable e, Object... params) {
		Thread currentThread = Thread.currentThread();
		boolean nested = loggingInternalError.contains(currentThread);
		try {
			// a nested call from the same thread only prints, to avoid recursion
			if (nested) {
				Message msg = Message.createInternalErrorMessage(thrower, text, e, params);
				System.out.println(msg);
				if (e != null) e.printStackTrace();
			} else {
				loggingInternalError.add(currentThread);
				logMessage(Message.createInternalErrorMessage(thrower, text, e, params));
			}
		} finally {
			// Only the outermost call clears the marker, so deeper nested calls keep printing
			// directly.
			if (!nested) loggingInternalError.remove(currentThread);
		}
	}

	/**
	 * Case-insensitive: "info" selects info and "Debug" selects debug, while null or any other
	 * text selects errors only.
	 */
	public static void setDebugLevel(String text) {
		if (text != null) {
			if ("INFO".equals(text.toUpperCase()))
				DEBUG = DEBUG_INFO;
			else if ("DEBUG".equals(text.toUpperCase()))
				DEBUG = DEBUG_DEBUG;
			else
				DEBUG = DEBUG_ERROR;
		} else
			DEBUG = DEBUG_ERROR;
		
	}

	static {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Logger.logInternalError(null, "Uncaught exception in thread \""+t.getName()+"\"", e);
			}
		});
	}

	public static void debug(Object thrower, String text) {
		if (DEBUG == DEBUG_DEBUG)
			logMessage(Message.createInternalErrorMessage(thrower, text, null));
	}

	/**
	 * Passes at the info and debug levels, whereas debug output needs the debug level.
	 */
	public static void info(Object thrower, String text) {
		if (DEBUG >= DEBUG_INFO)
			logMessage(Message.createInternalErrorMessage(thrower, text, null));
	}

	
	public static void showError(Object thrower, II18nMsg msg, Throwable e) {
		logMessage(Message.createErrorMessage(thrower, msg, true, e));
	}

	public static void showEmergencyClose(Object thrower, II18nMsg msg, Throwable e) {
		logMessage(Message.createEmergencyMessage(thrower, msg, e));
	}

	public static void showRestart(RestartException e) {

		logMessage(Message.createRestartMessage(e.getI18nMessage()));
	}
	
	public static void showEditingProblems(Message problems) {
		if (problems == null || !shouldShow(problems)) return;
		problems.severity = 1;
		logMessage(problems);
	}

	/**
	 * True if this message or any descendant is marked show-always, or if the user can be admin.
	 */
	private static boolean shouldShow(Message problems) {
		boolean doit = problems.showAlways() || AccessControlObservables.canBeAdmin();
		if (!doit) {
			for (Message cMessage: problems.getChildren()) {
				doit |= shouldShow(cMessage);
				if (doit)
					return true;
			}
		}
		return doit;
	}

	public static void logError(CompositeProblemException e) {
		logMessage(e.getProblems());
	}

	/**
	 * Listeners run inside set and may set eaten or userDecision before they are read below.
	 */
	public static boolean logMessage(Message problems) {
		message.set(problems);
		if (!problems.eaten) // if not eaten by a listener, print it
			Logger.printDetails(System.out, problems);
		return problems.userDecision;
	}

	private static boolean logMessage(Message problems, boolean toggle) {
		problems.toggle = toggle;
		message.set(problems);
		if (!problems.eaten) // if not eaten by a listener, print it
			Logger.printDetails(System.out, problems);
		// True only when the toggle was passed in and a listener asked not to show the message
		// again.
		if (toggle && problems.dontShowAgain)
			return true;
		return false;
	}

	/**
	 * Resetting to null matters because setting the same Message object again would not notify
	 * listeners.
	 */
	public static void logMessageDone() {
		message.set(null);
	}


	public final static ObjectProperty<Message> message = new SimpleObjectProperty<>(); 

	/**
	 * Nested messages print a "Caused by (n): " prefix from their level. A
	 * CompositeProblemException at the end of a cause chain has its problems printed as a nested
	 * message, and children follow recursively.
	 */
	public static void printDetails(PrintStream out, Message msg) {
		int level = msg.getLevel();
		if (level > 0)
			out.print("Caused by ("+level+"): ");
		out.println(msg.getName(msg.thrower)+": "+msg.key.getText());
		Throwable ex = msg.exception;
		if (ex != null)
			ex.printStackTrace(out);
		while (ex != null) {
			if (ex.getCause() == null && ex instanceof CompositeProblemException) {
				out.print("Caused by: ");
				printDetails(out, ((CompositeProblemException)ex).getProblems());
			}
			ex = ex.getCause();
		}
		for (Message child: msg.getChildren())
			printDetails(out, child);
	}

}
