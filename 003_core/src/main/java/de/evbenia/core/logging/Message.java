package de.evbenia.core.logging;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A message to the user or the log, published through {@link Logger#message}. A listener that
 * shows it sets eaten, and for confirmations userDecision, canceled and dontShowAgain.
 */
public class Message {

	public enum Kind { INFO, ERROR, INTERNAL_ERROR, EMERGENCY, RESTART, CONFIRM, COVER }

	public final Kind kind;
	public final II18nMsg key;
	/** An optional second line under the text. */
	public II18nMsg secondLineKey;
	/** The text of the "no" choice of a confirmation. */
	public II18nMsg noText;
	public final Object thrower;
	public final Throwable exception;
	/** 0 information, 1 warning, 2 error. */
	public int severity;

	public boolean eaten;
	public boolean userDecision;
	/** True if the message offers "don't show again"; the user's choice goes to dontShowAgain. */
	public boolean toggle;
	public boolean dontShowAgain;
	public boolean canCancel;
	public boolean canceled;

	private final boolean show;
	private Message parent;
	private final List<Message> children = new ArrayList<>();

	private Message(Kind kind, Object thrower, II18nMsg key, boolean show, Throwable exception) {
		this.kind = kind;
		this.thrower = thrower;
		this.key = key;
		this.show = show;
		this.exception = exception;
	}

	public static Message createInfoMessage(II18nMsg key) {
		return new Message(Kind.INFO, null, key, true, null);
	}

	/**
	 * @param show true to show the error to the user, false to log it only.
	 */
	public static Message createErrorMessage(Object thrower, II18nMsg key, boolean show, Throwable e) {
		Message msg = new Message(Kind.ERROR, thrower, key, show, e);
		msg.severity = 2;
		return msg;
	}

	/**
	 * The text is not translated; params fill its {n} placeholders.
	 */
	public static Message createInternalErrorMessage(Object thrower, String text, Throwable e, Object... params) {
		String txt = params == null || params.length == 0 ? text : MessageFormat.format(text, params);
		Message msg = new Message(Kind.INTERNAL_ERROR, thrower, new I18NWrapper(txt), false, e);
		msg.severity = 2;
		return msg;
	}

	public static Message createEmergencyMessage(Object thrower, II18nMsg key, Throwable e) {
		Message msg = new Message(Kind.EMERGENCY, thrower, key, true, e);
		msg.severity = 2;
		return msg;
	}

	public static Message createRestartMessage(II18nMsg key) {
		return new Message(Kind.RESTART, null, key, true, null);
	}

	/**
	 * The user's answer is userDecision (and canceled, if canCancel was set).
	 */
	public static Message createConfirmMessage(II18nMsg key) {
		return new Message(Kind.CONFIRM, null, key, true, null);
	}

	/**
	 * A headline for problems collected with {@link #addError(II18nMsg, Throwable)}.
	 */
	public static Message createCoverMessage(Object thrower, II18nMsg key) {
		return new Message(Kind.COVER, thrower, key, false, null);
	}

	public void addError(II18nMsg key, Throwable e) {
		Message child = createErrorMessage(thrower, key, false, e);
		child.parent = this;
		children.add(child);
	}

	public List<Message> getChildren() {
		return children;
	}

	public boolean isEmpty() {
		return children.isEmpty();
	}

	/**
	 * True if the message is meant for every user, not only for an administrator.
	 */
	public boolean showAlways() {
		return show;
	}

	/**
	 * The nesting depth below the top message: 0 for the top.
	 */
	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public String getName(Object thrower) {
		if (thrower instanceof Class)
			return ((Class<?>) thrower).getSimpleName();
		return thrower != null ? thrower.getClass().getSimpleName() : kind.name();
	}

	@Override
	public String toString() {
		return getName(thrower) + ": " + key.getText() + (exception != null ? " (" + exception + ")" : "");
	}

}
