package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.jobs.OpenFileDialogJob;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;

/**
 * Allows to persist an import scheme loaded into the {@link ImportController} under its
 * currently set file name. Otherwise behaves as {@link OpenFileDialogJob}.
 */
public class SaveSchemeFileJob extends Job {

	/**
	 * Static and shared by all uses of the command: prepareContext stores the controller here and
	 * execute reads it back.
	 */
	private static ImportController controller;
	
	public static final CommandType COMMAND = new OpenFileDialogJob.FileCommandType(SaveSchemeFileJob.class) {
		
		@Override
		public boolean prepareContext(JobContext ctx) {
			controller = (ImportController)
					PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
			if(controller != null) {
				ImportScheme scheme = controller.getScheme();
				// An empty scheme is reported to the user and the command is not prepared.
				if(scheme.isEmpty() ) {
					Logger.showMessage(I18NKeys.emptyScheme);
					return false;
				} else {
					if(!scheme.getFileName().isEmpty()) {
						// A non-empty file name is proposed: it is appended to params after a "|"
						// separator.
						ctx.params = ctx.params + "|" + scheme.getFileName();
					}
					return true;
				}
			}
			return false;
		}
	};
	
	@Override
	public synchronized void execute(JobContext ctx) {
		Object file = ctx.getPrimaryElement();
		// Nothing is saved unless the primary element is a File.
		if(file instanceof File) {
			controller.saveScheme((File)file);
		}
	}
}
