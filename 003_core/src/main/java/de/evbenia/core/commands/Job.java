package de.evbenia.core.commands;

/**
 * The unit of work behind a command. {@link CommandType} creates one instance per execution through
 * the no-arg constructor. Jobs that must not block the caller set sameThread to false.
 */
public class Job {

	protected boolean sameThread = true;

	public void execute(JobContext ctx) {
		// a plain job does nothing by itself
	}

}
