/*
 * Opens the dialog for the primary element's meta model type. If a dialog is already registered
 * under that type's window key, it is reused, so repeated calls bring up the same window instead
 * of a new one.
 */
package de.evbenia.model.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.model.ui.metamodel.view.MetaModelTypeDialog;

/**
 * It is both responsible for showing the dialog or - if already shown - 
 * for bringing to the front.  
 */
public class OpenMetaModelTypeDialogJob extends Job {
	
	public static final CommandType COMMAND = new CommandType(OpenMetaModelTypeDialogJob.class);
	
	
	/*
	 * Inherited javadoc.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		TypeFacade type = (TypeFacade) ctx.getPrimaryElement();
		
		WindowKey key = MetaModelTypeDialog.getKeyFor(type);
		WindowsManager windowsMgr = WindowsManager.getDefault();
		// Null means no dialog is registered for this key yet; the new one is registered so later
		// calls find it.
		MetaModelTypeDialog dialog = (MetaModelTypeDialog) windowsMgr.getWindow(key);
		if ( dialog == null ) {
			dialog = new MetaModelTypeDialog(type);
			windowsMgr.registerWindow(dialog);
		}
		windowsMgr.openWindow(dialog, ctx.anchor);
	}
}
