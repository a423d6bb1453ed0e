package de.evbenia.core.contributions;

import de.evbenia.core.commands.CommandWithParams;

/**
 * A shortcut on a node id: the key code name, pressed with the shortcut modifier, runs the command.
 */
public class KeyContribution {

	/** The node id. */
	public String id;
	public String key;
	/** The command as <code>id</code> or <code>id(params)</code>. */
	public String commandId;

	/**
	 * @return the command with its parameters, or null if there is none or it is unknown.
	 */
	public CommandWithParams getCommand() {
		return ContributionManager.getCommand(commandId);
	}
}
