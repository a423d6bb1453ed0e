package de.evbenia.core.contributions;

import de.evbenia.core.commands.CommandWithParams;

import java.util.ArrayList;
import java.util.List;

/**
 * A context menu of a node id or style class: the entries to show, or, without entries, the
 * command run directly.
 */
public class ContextContribution {

	public String id;
	/** The command as <code>id</code> or <code>id(params)</code>. */
	public String commandId;
	public String elementProvider;
	public boolean hideIfDisabled;
	public final List<EntryContribution> entries = new ArrayList<>();

	/**
	 * @return the command with its parameters, or null if there is none or it is unknown.
	 */
	public CommandWithParams getCommand() {
		return ContributionManager.getCommand(commandId);
	}
}
