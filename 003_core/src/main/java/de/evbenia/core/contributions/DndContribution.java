package de.evbenia.core.contributions;

import de.evbenia.core.commands.CommandWithParams;

/**
 * Drag and drop on a node id or style class: the drag type, the accepted drop type and the
 * command run on a drop.
 */
public class DndContribution {

	public String id;
	/** Comma separated: the drag type, then the drop type. */
	public String types;
	/** The command as <code>id</code> or <code>id(params)</code>. */
	public String commandId;

	/**
	 * @return [0] the drag type, [1] the drop type.
	 */
	public String[] getTypes() {
		return types.split("\\s*,\\s*");
	}

	/**
	 * @return the command with its parameters, or null if there is none or it is unknown.
	 */
	public CommandWithParams getCommand() {
		return ContributionManager.getCommand(commandId);
	}
}
