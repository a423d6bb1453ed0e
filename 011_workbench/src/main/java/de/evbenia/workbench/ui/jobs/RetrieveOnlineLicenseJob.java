/*
 * Requests a license from the remote license manager, using the order key taken from the entry
 * provider. The command is conditional on licenseReadyToGo, and execute clears that flag while
 * showing a retrieving message. The request runs on a new thread, reports success or an error, and
 * then clears licenseMsg.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.logging.Logger;
import de.evbenia.startup.StartUpManager;
import de.evbenia.workbench.I18NKeys;

import java.util.Objects;

public class RetrieveOnlineLicenseJob extends Job {

	public static final CommandType COMMAND = new ConditionalCommandType(RetrieveOnlineLicenseJob.class, AccessControlObservables.licenseReadyToGo);

	@Override
	public synchronized void execute(JobContext ctx) {
		AccessControlObservables.licenseMsg.set(I18NKeys.licenseRetrieving);
		AccessControlObservables.licenseReadyToGo.set(false);
		
		// A null entry-provider element becomes an empty order key.
		String orderKey = Objects.toString(ctx.getElementFromEntryProvider(),"");
		ILicenseManager mgr = StartUpManager.getDefault().lm;
		
		// Without a license manager nothing is requested, and the retrieving message set above
		// stays.
		if(mgr!=null) {
			ExecutionEngine.runInNewThread(()->{
				try {
					mgr.requestRemoteLicense(orderKey);		
					Logger.showMessage(I18NKeys.licenseDialogSuccess);
				}catch(Exception e) {
					Logger.showError(this, I18NKeys.licenseDialogCouldNotRetrieve, e);
				}
				// Runs after both success and failure, so the status message is always removed
				// once the thread finishes.
				AccessControlObservables.licenseMsg.set(null);
			});
		}
	}
}
