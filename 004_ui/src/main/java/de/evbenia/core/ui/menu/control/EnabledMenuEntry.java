package de.evbenia.core.ui.menu.control;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.II18nMsg;

/**
 * A menu entry that is always enabled, whatever context it gets; subclasses override
 * {@link #execute()}.
 */
public class EnabledMenuEntry extends MenuEntry {

	public EnabledMenuEntry(II18nMsg key) {
		super(key);
	}

	@Override
	protected boolean isEnabled(JobContext ctx) {
		return true;
	}
}
