package de.evbenia.core.commands.jobs;

/**
 * Marks jobs that set a value.
 */
public interface ISetValueTrigger {
}
