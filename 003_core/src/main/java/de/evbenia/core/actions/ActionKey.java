package de.evbenia.core.actions;

/**
 * Identifies an action by its id.
 */
public class ActionKey {

	public final String id;

	public ActionKey(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}

}
