package de.evbenia.importing.ui.preview.adaptjobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellStatus;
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
 */
public class NoNewRelationJob extends Job {
	
	public NoNewRelationJob() {
		sameThread = false;
	}
	
	/**
	 * The corresponding {@link CommandType}
	 * does not require specification of activation states.
	 */
	public static final CommandType COMMAND = new CommandType(NoNewRelationJob.class);
	
	@Override
	public void execute(JobContext ctx) {
		ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
		CellStatus status = (CellStatus) ctx.getPrimaryElement();
		
		// The element is unassigned only when switchNoNewRelationState returns true; the cell
		// status is updated and the window closed in every case.
		if(status.wrapper.switchNoNewRelationState()) {
			unAssignElement(status,controller);
		}
		status.updateStatus();
		
		((WorkbenchWindow)PropertyUtil.findPropertyValue(ctx.anchor, WorkbenchWindow.class)).close();
	}
	
	/**
	 * Either reset the current element or switch back the <code>dontRelate</code> state in
	 * corresponding {@link ImportElementWrapper}.
	 * @param status to which is referred by the user change
	 * @param controller used for requesting a new element and re-evaluating the line
	 */
	public void unAssignElement(CellStatus status, ImportController controller) {
		
		// When this returns true the method stops here, changing neither dontRelate nor the
		// element assignment.
		if(status.wrapper.switchAssignedToNewState()) {
			return;
		}
		
		// A relation that can be unrelated only has its dontRelate flag flipped.
		if(status.canUnrelate()) {
			status.wrapper.dontRelate = !status.wrapper.dontRelate;
		} else {
			LineWrapper line = status.cell.line;
			ImportElementWrapper wrapper = status.wrapper;
			// Without a merge criterion nothing is unassigned and no new element is requested.
			if(wrapper.mergeCriterion != null) {
				// The criterion is recorded as unassigned for the line before the element is
				// unset, then a new element is requested and the line re-evaluated.
				line.unassigned.add(wrapper.mergeCriterion);
				wrapper.unsetElement();
				controller.requestNewElement(line, wrapper);
				try {
					controller.reevaluateLine(line);
				} catch (EvaluationException ex) {
					// Evaluation problems are only logged; the job still updates the status and
					// closes the window.
					Logger.logMessage(ex.getProblems());
				}
			}
		}		
	}
}
