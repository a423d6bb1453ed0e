package de.evbenia.core.contributions;

import de.evbenia.core.commands.CommandWithParams;

import java.util.ArrayList;
import java.util.List;

/**
 * A contributed entry: a label, a menu or icon bar with its entries, a menu entry, a new-line row,
 * a click or a row button. Sub entries are in {@link #entries}; a menu bar keeps its menus in
 * {@link #menubars}, an icon bar its icons in {@link #iconbars}.
 */
public class EntryContribution {

	/** The node id or style class the entry belongs to, or the id of the entry itself. */
	public String id;
	public String key;
	public String style;
	public String iconFxml;
	public String toggledKey;
	/** The command as <code>id</code> or <code>id(params)</code>. */
	public String commandId;
	public String elementProvider;
	public boolean hideIfDisabled;
	public final List<EntryContribution> entries = new ArrayList<>();
	public final List<EntryContribution> menubars = new ArrayList<>();
	public final List<EntryContribution> iconbars = new ArrayList<>();

	/**
	 * @return the command with its parameters, or null if there is none or it is unknown.
	 */
	public CommandWithParams getCommand() {
		return ContributionManager.getCommand(commandId);
	}
}
