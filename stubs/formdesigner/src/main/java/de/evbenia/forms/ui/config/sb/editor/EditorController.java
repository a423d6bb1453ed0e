/*
 * Stand-in for the form designer kit: only what de.evbenia.forms.ui (005_config) calls.
 */
package de.evbenia.forms.ui.config.sb.editor;

import javafx.util.Callback;

/**
 * The designer's controller of one document; here only its text editing session.
 */
public class EditorController {

	/**
	 * Asked to end the ongoing text editing session; null while no session is open.
	 */
	private Callback<Void, Boolean> requestSessionEnd;

	/**
	 * @param requestSessionEnd - answers true if the session could be ended
	 */
	public void textEditingSessionDidBegin(final Callback<Void, Boolean> requestSessionEnd) {
		this.requestSessionEnd = requestSessionEnd;
	}

	public void textEditingSessionDidEnd() {
		requestSessionEnd = null;
	}

	public boolean isTextEditingSessionOnGoing() {
		return requestSessionEnd != null;
	}

	/**
	 * Asks an ongoing session to end, as the designer does before it edits, saves or selects.
	 * @return true if no session is open any more
	 */
	public boolean requestTextEditingSessionEnd() {
		return requestSessionEnd == null || requestSessionEnd.call(null);
	}
}
