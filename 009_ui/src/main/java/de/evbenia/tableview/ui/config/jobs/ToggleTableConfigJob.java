package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

/**
 * Switches the active table view into or out of its config mode: entering it opens the
 * configuration curtain, leaving it closes the curtain.
 */
public class ToggleTableConfigJob extends Job {

	public static final CommandType COMMAND = new ListeningCommandType(ToggleTableConfigJob.class,
			(ctx, prim) -> getArea() != null);

	private static ModelTreeTableArea getArea() {
		return GeneralUIObservables.activeArea.get() instanceof ModelTreeTableArea area && area.getTree() != null
				? area : null;
	}

	@Override
	public void execute(JobContext ctx) {
		ModelTreeTableArea area = getArea();
		if (area != null) {
			TableConfigController config = area.getTree().config;
			boolean open = !config.isInConfigMode();
			config.setInConfigMode(open);
			if (open)
				area.showCurtain(true);
		}
	}
}
