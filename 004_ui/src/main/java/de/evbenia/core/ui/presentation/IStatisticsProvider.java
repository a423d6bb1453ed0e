package de.evbenia.core.ui.presentation;

/**
 * An area that provides statistics about its shown content.
 */
public interface IStatisticsProvider {

	Object getTableStatistics();
}
