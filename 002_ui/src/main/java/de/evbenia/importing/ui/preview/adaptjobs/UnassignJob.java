package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.evaluation.process.EvaluationException;

/**
 * Reacts on changed data for an {@link ImportElementWrapper}
 * within a {@link CellStatus}. If wanted and necessary the current
 * element will be unrelated and a new one is requested.
 * It deals with any update of the fields of the corresponding {@link ImportElementWrapper}.
 * 
 * In contrast to {@link NoNewRelationJob} the status of all cells of the line
 * is updated after unrelating the current element.
 *
 */
public class UnassignJob extends Job {
	
	public UnassignJob() {
		sameThread = false;
	}
	
	/**
	 * The corresponding {@link CommandType}
	 * does not require specification of activation states.
	 */
	public static final CommandType COMMAND = new CommandType(UnassignJob.class);
	
	/**
	 * For current {@link CellStatus} - and {@link ImportElementWrapper} - either 
	 * unrelate the current element or switch back the <code>dontRelate</code> state.
	 * When unrelating, the status of all cells of the line is updated.
	 */
	@Override
	public void execute(JobContext ctx) {
		
		ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
		CellStatus status = (CellStatus) ctx.getPrimaryElement();
		
		// Switching back from a new element needs only the status update and the window closed.
		if(status.wrapper.switchAssignedToNewState()) {
			status.updateStatus();
			((WorkbenchWindow)PropertyUtil.findPropertyValue(ctx.anchor, WorkbenchWindow.class)).close();
			return;
		}
		
		// Same branches as NoNewRelationJob, with the condition inverted and the whole line's
		// cells refreshed afterwards.
		if(!status.canUnrelate()) {
			LineWrapper line = status.cell.line;
			ImportElementWrapper wrapper = status.wrapper;
			// Unlike NoNewRelationJob, a deleted merge criterion is not put back as unassigned.
			if(wrapper.mergeCriterion != null && !wrapper.mergeCriterion.isDeleted()) {
				line.unassigned.add(wrapper.mergeCriterion);
				wrapper.unsetElement();
				controller.requestNewElement(line, wrapper);
				try {
					controller.reevaluateLine(line);
				} catch (EvaluationException ex) {
					// Evaluation problems are only logged; the cell refresh below still runs.
					Logger.logMessage(ex.getProblems());
				}
			}
			// guaranteeing update reflecting unrelate status.
			for(CellWrapper cell : line.getAllCellWrappers()) {
				cell.updateStatus();
			}
		} else {
			// Only the dontRelate flag is flipped; the other cells of the line are not refreshed
			// here.
			status.wrapper.dontRelate = !status.wrapper.dontRelate;
		}
		status.updateStatus();
		
		((WorkbenchWindow)PropertyUtil.findPropertyValue(ctx.anchor, WorkbenchWindow.class)).close();
	}
}
