/*
 * Opens the data merger. The job builds a preview with a new import controller in its own thread,
 * then within FXRunner.run puts the preview into a new selected tab of the main window's view tabs
 * and activates it. Finally it starts the merger dialog through the dialog command. The static
 * preview field remembers the last opened preview, so the next run removes that preview's tab and
 * closes it.
 */
package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.ui.jobs.OpenDialogJob;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.preview.view.DataMergerPreView;
import de.evbenia.startup.StartUpManager;
import de.evbenia.tableview.ui.view.jobs.OpenTableViewJob;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Opens the data merger: a new preview with its own {@link ImportController} in a tab of the main
 * window's view area, replacing and closing an earlier preview, and the merger dialog.
 */
public class OpenDataMergerJob extends Job {

	public static final CommandType COMMAND = new CommandType(OpenDataMergerJob.class);

	public static final String DIALOG = "DataMergerDialog";

	/**
	 * Read and written only inside the FXRunner.run block.
	 */
	private static DataMergerPreView preview;

	public OpenDataMergerJob() {
		sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {
		DataMergerPreView view = new DataMergerPreView(new ImportController(StartUpManager.getDefault().getEnv()));
		FXRunner.run(() -> {
			TabPane tabs = (TabPane) WindowsManager.getDefault().mainWindow.getNode().lookup("#" + OpenTableViewJob.VIEW_TABS);
			if (preview != null) {
				// The earlier tab is found by the identity of its user data, which each run sets
				// to its own view.
				tabs.getTabs().removeIf(tab -> tab.getUserData() == preview);
				preview.closed();
			}
			Tab tab = new Tab(I18NMessages.getMessage(new I18NContributedKey(DIALOG + ".title")), view.getNode());
			tab.setUserData(view);
			tabs.getTabs().add(tab);
			tabs.getSelectionModel().select(tab);
			// Contributions are adapted once the tab holds the view, and before the view is
			// activated.
			view.getContributionAdapter().adaptContributions();
			preview = view;
			view.activated();
		});
		// The dialog gets a fresh context that copies only the anchor and carries the dialog name
		// as params.
		JobContext dialogCtx = new JobContext(null);
		dialogCtx.anchor = ctx.anchor;
		dialogCtx.params = DIALOG;
		OpenDialogJob.COMMAND.initializeContext(dialogCtx);
		OpenDialogJob.COMMAND.execute(dialogCtx);
	}
}
