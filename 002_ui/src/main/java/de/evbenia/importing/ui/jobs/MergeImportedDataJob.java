package de.evbenia.importing.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ObserverCommandType;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.preview.view.DataMergerDialog;

/**
 * The {@link #COMMAND} contains a set of available {@link Job}s which
 * are related to this class. In essence the {@link #COMMAND} specification
 * describes two of them:
 * <ul>
 * 		<li>Execute the job itself (triggered by the user). See {@link #execute(JobContext)}.</li>
 * 		<li>Cancel the current processing of import data.</li>
 * </ul>
 */
public class MergeImportedDataJob extends Job {
	
	/**
	 * The properties refer to the hosting {@link DataMergerDialog}. The command
	 * follows the observable property {@link ImportController#dataPending}
	 * of the controller held by that dialog.
	 */
	public static final CommandType COMMAND = 
			new ObserverCommandType(MergeImportedDataJob.class, 
					ctx->{
						// Command state follows dataPending of whichever controller the anchor's
						// DataMergerDialog currently holds in controllerProp, so it switches along
						// with the active preview.
						return ((DataMergerDialog)PropertyUtil.findPropertyValue(ctx.anchor, IPresenter.class)).controllerProp;
					},
					null, c->c.dataPending);
	
	@Override
	public synchronized void execute(JobContext ctx) {

		ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor,ImportController.class);
		// While the merge task below runs it keeps the context toggled, so triggering the command
		// again cancels the import instead of starting a second merge.
		if(ctx.isToggled()) {
			controller.cancelImport();
		} else {
			ExecutionEngine.runInNewThread(new Task(I18NKeys.mergeData, true) {
				
				@Override
				public void execute() {
					// The toggled flag is set only for the span of applyToModel on the worker
					// thread.
					ctx.setToggled(true);
					controller.applyToModel(this);
					ctx.setToggled(false);
				}
			});
		}
	}

}
