package de.evbenia.core.contributions;

/**
 * A contributed class by its fully qualified name: a presenter, the job of a command or a service.
 */
public class ClassContribution {

	public String id;
	public String type;
}
