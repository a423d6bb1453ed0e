package de.evbenia.startup.environment;

/**
 * A part of the application that works on an opened repository. Implementations are provided as
 * services (module-info: provides ... with ...) and found by the StartUpManager.
 */
public interface IApplicationComponent {

	/**
	 * The id under which other components find this one in the {@link Environment}.
	 */
	public String getId();

	/**
	 * Components are initialized and started in ascending order of this level.
	 */
	public double getPriorityLevel();

	/**
	 * Called when all components of the environment are registered.
	 */
	public void initialize(Environment env);

	/**
	 * Called when all components are initialized.
	 */
	public void start() throws Exception;

	/**
	 * Called when the repository is left.
	 */
	public void dispose();
}
