package de.evbenia.runtime;

/**
 * A service started by {@link Main}; providers are found with the ServiceLoader (a provider may
 * offer a static provider() method).
 */
public interface IStartupService {

	/**
	 * Services with a higher level start first.
	 */
	double getPriorityLevel();

	/**
	 * Must not block.
	 * @param args the program arguments.
	 * @return false if the program cannot run.
	 */
	boolean start(String[] args);

	/**
	 * @return the exit code the service asks for, 0 for a normal end.
	 */
	int stop();

}
