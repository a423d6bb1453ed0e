package de.evbenia.workbench.ui.view;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobs.OpenDialogJob;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * The licence dialog: an order key, and buttons to retrieve a licence online, to write a licence
 * request file and to install a licence file (all contributed). It shows the progress of the
 * running licence action.
 */
public class LicenseDialog extends WorkbenchWindow {

	/**
	 * The command "openLicenseDialog" opens this dialog through its window contribution.
	 */
	public static final CommandType COMMAND = new CommandWithParams(OpenDialogJob.COMMAND, "license-dialog");

	@FXML
	private Label licenseMsg;

	@Override
	protected void initializeContent() {
		BindUtils.addAndRunListener(AccessControlObservables.licenseMsg, (o, old, msg) -> FXRunner.runUIorLater(() -> show(msg)));
	}

	private void show(II18nMsg msg) {
		licenseMsg.textProperty().unbind();
		if (msg != null)
			licenseMsg.textProperty().bind(msg.text());
		else
			licenseMsg.setText("");
	}
}
