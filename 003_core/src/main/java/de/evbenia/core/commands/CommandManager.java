package de.evbenia.core.commands;

import de.evbenia.core.contributions.ContextContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the contributed commands and of the click, button and context contributions, keyed
 * by node id or style class. Filled by {@link ContributionManager} from the contribution files.
 */
public class CommandManager {

	private static final CommandManager instance = new CommandManager();

	public final Map<String, EntryContribution> clicks = new HashMap<>();
	public final Map<String, EntryContribution> dblClicks = new HashMap<>();
	public final Map<String, EntryContribution> nodeClicks = new HashMap<>();
	public final Map<String, EntryContribution> nodeDblClicks = new HashMap<>();
	public final Map<String, List<EntryContribution>> buttons = new HashMap<>();
	public final Map<String, ContextContribution> contexts = new HashMap<>();

	/** Command id -> job class name. */
	private final Map<String, String> commands = new HashMap<>();

	private CommandManager() {
	}

	public static CommandManager getDefault() {
		// Makes sure that the contribution files have been read.
		ContributionManager.getDefault();
		return instance;
	}

	/**
	 * Declares a command: its job class has a public static <code>COMMAND</code> field.
	 */
	public void addCommand(String id, String jobClassName) {
		commands.put(id, jobClassName);
	}

	/**
	 * @return the <code>COMMAND</code> of the job class declared for the name, or null if the name
	 *         is unknown or the class cannot be resolved.
	 */
	public CommandType getCommandFor(String name) {
		String className = commands.get(name);
		if (className == null) {
			return null;
		}
		try {
			return (CommandType) Class.forName(className).getField("COMMAND").get(null);
		} catch (ReflectiveOperationException | ClassCastException e) {
			Logger.logInternalError(this, "Command " + name + " cannot be resolved: " + className, e);
			return null;
		}
	}
}
