/*
 * Installs an offline license from a File passed as the job's primary element. It shows an install
 * message, clears licenseReadyToGo and hands the file to the license manager on a new thread. On
 * failure it shows either the LicenseException's own message or a generic local-write error, and
 * it clears licenseMsg at the end either way.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.Logger;
import de.evbenia.startup.StartUpManager;
import de.evbenia.workbench.I18NKeys;

import java.io.File;

public class SetOfflineLicenseFileJob extends Job {

	public static final CommandType COMMAND = new CommandType(SetOfflineLicenseFileJob.class);
	
	@Override
	public synchronized void execute(JobContext ctx) {
		
		Object prim = ctx.getPrimaryElement();
		// For any other primary element, including null, neither observable changes and nothing
		// runs.
		if(prim instanceof File) {
			File file = (File) prim;
			
			AccessControlObservables.licenseMsg.set(I18NKeys.licenseInstallLicenseFile);
			AccessControlObservables.licenseReadyToGo.set(false);
			ILicenseManager mgr = StartUpManager.getDefault().lm;
			
			// With no license manager the install message set above is left showing.
			if(mgr!=null) {
				ExecutionEngine.runInNewThread(()->{
					try {
						mgr.installOfflineLicense(file);		
						Logger.showMessage(I18NKeys.licenseDialogSuccess);
					}catch(Exception e) {
						// A LicenseException carries its own I18N message and is shown without the
						// exception; any other failure uses the generic key and passes the
						// exception along.
						if (e instanceof LicenseException) {
							LicenseException licEx = (LicenseException) e;							
							Logger.showError(this, licEx.getI18nMessage(), null);
						}else {							
							I18NContributedKey errorMsg = new I18NContributedKey("LicenseErrors.WRITE_LOCAL.Msg");
							Logger.showError(this, errorMsg, e);
						}
					}
					// Reached after both success and failure.
					AccessControlObservables.licenseMsg.set(null);
				});
			}
		}
	}
}
