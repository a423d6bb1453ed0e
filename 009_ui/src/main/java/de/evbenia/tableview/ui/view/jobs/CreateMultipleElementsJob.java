package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.dialogs.CreateMultipleElementsDialog;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.scene.control.TreeItem;

/**
 * Opens the dialog that creates several elements below the selected line of a table view (below
 * the new line: elements of the root rule), if there are elements to create.
 */
public class CreateMultipleElementsJob extends Job {

	public static final CommandType COMMAND = new CommandType(CreateMultipleElementsJob.class);

	@Override
	public void execute(JobContext ctx) {
		if (!(PropertyUtil.findPropertyValue(ctx.getAnchor(), IPresenter.class) instanceof ModelTreeTableArea area))
			return;
		FXRunner.runUIorLater(() -> {
			TreeItem<LineElement> item = area.getTable().getSelectionModel().getSelectedItem();
			TreeLine line = (TreeLine) (item != null ? item : area.getTree().getRoot());
			CreateMultipleElementsDialog dialog = new CreateMultipleElementsDialog();
			if (dialog.initialize(line, area.getTree()))
				WindowsManager.getDefault().openWindow(dialog, ctx.getAnchor());
		});
	}
}
