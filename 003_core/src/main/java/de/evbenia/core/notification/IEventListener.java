package de.evbenia.core.notification;

/**
 * Listens to the events fired by a {@link ListenerQueue}.
 */
@FunctionalInterface
public interface IEventListener {

	void handleEvent(Event event);

}
