/*
 * Writes a license request file for a chosen File and order key through the license manager. Like
 * the online request, the command depends on licenseReadyToGo, and execute clears that flag and
 * shows a status message first. The write runs on a new thread, reporting success or a
 * write-request error, and licenseMsg is cleared afterwards or straight away when no File was
 * given.
 */
package de.evbenia.workbench.ui.jobs;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.Logger;
import de.evbenia.startup.StartUpManager;
import de.evbenia.workbench.I18NKeys;

import java.io.File;
import java.util.Objects;

public class WriteLicenseRequestFileJob extends Job {

	{
		// The instance initializer sets the inherited sameThread flag to false for every instance
		// of this job.
		sameThread=false;
	}
	
	public static final CommandType COMMAND = new ConditionalCommandType(WriteLicenseRequestFileJob.class, AccessControlObservables.licenseReadyToGo);

	@Override
	public synchronized void execute(JobContext ctx) {
		AccessControlObservables.licenseMsg.set(I18NKeys.licenseWriteRequestFile);
		AccessControlObservables.licenseReadyToGo.set(false);
		
		// The order key is read before the file check; a null element yields "".
		String orderKey = Objects.toString(ctx.getElementFromEntryProvider(),"");
		
		Object prim = ctx.getPrimaryElement();
		// When the primary element is not a File, the message is cleared at once, but
		// licenseReadyToGo stays false.
		if(prim instanceof File) {
			final File file = (File) prim;
		
			ILicenseManager mgr = StartUpManager.getDefault().lm;
			// With no license manager the write-request message stays set.
			if (mgr != null) {
				ExecutionEngine.runInNewThread(() -> {
					try {
						mgr.writeLicenseRequestFile(file, orderKey);
						Logger.showMessage(I18NKeys.licenseSendLicenseRequestFile);
					} catch (Exception e) {
						// Every failure, whatever its type, is reported with this one contributed
						// key, along with the exception.
						I18NContributedKey errorMsg = new I18NContributedKey("LicenseErrors.WRITE_REQUEST.Msg");
						Logger.showError(this, errorMsg, e);
					}
					AccessControlObservables.licenseMsg.set(null);
				});
			}
		}else {
			AccessControlObservables.licenseMsg.set(null);
		}
	}
}
