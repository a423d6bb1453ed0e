/*
 * Checks that a license manager is present. For a LicenseContext without one, it records a
 * LicenseException in the context instead of throwing it. Otherwise it runs the command registered
 * as "openLicenseDialog". Other context types are ignored.
 */
package de.evbenia.startup.persistence.jobs;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;

public class RequireLicenseJob extends Job {

	public static final CommandType COMMAND = new CommandType(RequireLicenseJob.class);

	public static class LicenseContext extends JobContext {
		/**
		 * Stays null unless execute found no license manager.
		 */
		public LicenseException ex;

		public LicenseContext(ILicenseManager cm) {
			super(cm);
		}

	}

	@Override
	public synchronized void execute(JobContext ctx) {
		if (ctx instanceof LicenseContext) {
			LicenseContext fctx = (LicenseContext) ctx;
			ILicenseManager cm = (ILicenseManager) fctx.getPrimaryElement();
			if (cm == null) {
				fctx.ex = new LicenseException(LicenseErrors.NO_LICENSEMANAGER);
			} else {
				// Looked up by name on each run. If nothing is registered, nothing happens. The
				// command runs with a null context.
				CommandType ct = CommandManager.getDefault().getCommandFor("openLicenseDialog");
				if ( ct != null )
					ct.execute(null);
			}
		}
	}
}
