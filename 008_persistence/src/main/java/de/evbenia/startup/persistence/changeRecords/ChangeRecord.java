package de.evbenia.startup.persistence.changeRecords;

import java.util.List;

/**
 * Meta-data of one save operation of a repository.
 */
public class ChangeRecord {

	/** Running number of the save within the repository, starting with 1. */
	public final int number;
	/** The records registered for the history since the previous save. */
	public final List<Object> history;

	public ChangeRecord(int number, List<Object> history) {
		this.number = number;
		this.history = history;
	}
}
