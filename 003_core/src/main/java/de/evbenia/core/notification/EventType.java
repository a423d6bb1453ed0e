package de.evbenia.core.notification;

/**
 * Identifies a kind of event by its instance.
 */
public class EventType {

}
