package de.evbenia.core.notification;

/**
 * An event with the data it carries.
 */
public class Event {

	private final Object data;

	public Event(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

}
