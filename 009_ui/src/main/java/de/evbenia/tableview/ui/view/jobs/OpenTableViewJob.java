package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;
import de.evbenia.views.table.entities.TableDescription;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Opens the table view of the context's {@link TableDescription} (e.g. double clicked in the
 * explorer) in a tab of the main window's view area, or selects its tab if it is open already.
 * Closing the tab closes the view.
 */
public class OpenTableViewJob extends Job {

	public static final CommandType COMMAND = new CommandType(OpenTableViewJob.class);

	/** The id of the main window's tab area for views. */
	public static final String VIEW_TABS = "viewTabs";

	@Override
	public void execute(JobContext ctx) {
		if (!(ctx.getPrimaryElement() instanceof TableDescription desc))
			return;
		FXRunner.runUIorLater(() -> {
			TabPane tabs = (TabPane) WindowsManager.getDefault().mainWindow.getNode().lookup("#" + VIEW_TABS);
			for (Tab tab : tabs.getTabs()) {
				if (tab.getUserData() == desc) {
					tabs.getSelectionModel().select(tab);
					return;
				}
			}
			ModelTreeTableArea area = new ModelTreeTableArea(true);
			Tab tab = new Tab();
			tab.textProperty().bind(desc.getNameProperty());
			tab.setUserData(desc);
			tab.setContent(area.getNode());
			tab.setOnSelectionChanged(e -> {
				if (tab.isSelected())
					area.activated();
			});
			tab.setOnClosed(e -> area.closed());
			tabs.getTabs().add(tab);
			tabs.getSelectionModel().select(tab);
			area.initializeTable(new TreeStructure(new TableConfigController(desc)));
		});
	}
}
