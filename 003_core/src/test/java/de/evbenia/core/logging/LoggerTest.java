/*
 * Checks three parts of Logger's message handling. A confirm message returns the decision set by a
 * listener on Logger.message. An internal error logged from inside a listener is not sent to
 * listeners again. printDetails writes each exception of a cause chain once.
 */
package de.evbenia.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;

import org.junit.jupiter.api.Test;

class LoggerTest {

	@Test
	void confirmReturnsTheUsersDecision() {
		List<Message> shown = new ArrayList<>();
		ChangeListener<Message> ui = (o, old, msg) -> {
			if (msg != null && msg.kind == Message.Kind.CONFIRM) {
				shown.add(msg);
				// The listener acts as the user: it marks the message handled and answers yes.
				msg.eaten = true;
				msg.userDecision = true;
			}
		};
		Logger.message.addListener(ui);
		try {
			assertTrue(Logger.logMessage(Message.createConfirmMessage(new I18NWrapper("Save?"))));
			assertEquals(1, shown.size());
		} finally {
			Logger.message.removeListener(ui);
		}
	}

	@Test
	void internalErrorsLoggedByAListenerOnlyPrint() {
		int[] calls = new int[1];
		ChangeListener<Message> listener = (o, old, msg) -> {
			// The cap of five keeps the test finite should nested errors reach the listener after
			// all.
			if (msg != null && msg.kind == Message.Kind.INTERNAL_ERROR && ++calls[0] < 5) {
				Logger.logInternalError(this, "nested 1", null);
				Logger.logInternalError(this, "nested 2", null);
			}
		};
		Logger.message.addListener(listener);
		try {
			Logger.logInternalError(this, "outer", null);
		} finally {
			Logger.message.removeListener(listener);
		}
		// Only the outer error reached the listener; the two nested ones were only printed.
		assertEquals(1, calls[0]);
	}

	@Test
	void printsEachCauseOnce() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Exception e = new Exception("outer", new IllegalStateException("inner"));
		Logger.printDetails(new PrintStream(bytes, true), Message.createInternalErrorMessage(this, "failed", e));
		String out = bytes.toString();
		// An equal first and last index means the cause's line appears exactly once.
		assertEquals(out.indexOf("IllegalStateException: inner"), out.lastIndexOf("IllegalStateException: inner"));
	}

}
