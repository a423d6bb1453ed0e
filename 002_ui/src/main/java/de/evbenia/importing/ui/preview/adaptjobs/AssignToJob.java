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
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.process.EvaluationException;

/**
 * Assigns the element wrapper of the {@link CellStatus} to the candidate that is the primary
 * element, and fills the cells of that wrapper with its values. For a wrapper offered to become a
 * new element it switches that choice instead.
 */
public class AssignToJob extends Job {

	public static final CommandType COMMAND = new CommandType(AssignToJob.class);

	public AssignToJob() {
		sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {
		CellStatus status = (CellStatus) PropertyUtil.findPropertyValue(ctx.anchor, CellStatus.class);
		ImportController controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
		ImportElementWrapper wrapper = status.wrapper;
		LineWrapper line = status.cell.line;
		if (status.isAssignToNewCandidate()) {
			wrapper.switchAssignedToNewState();
		} else {
			// the user's choice: the criterion no longer counts as unassigned for the line
			controller.deleteUnassignedMergeCriteria(line, status.cell);
			try {
				wrapper.setElement((IElement) ctx.getPrimaryElement());
			} catch (EvaluationException ex) {
				Logger.logMessage(ex.getProblems());
			}
			wrapper.setAutoAssigned(false);
			for (CellWrapper cell : line.getAllCellWrappers())
				if (cell.getElementWrapper() == wrapper)
					controller.fillValue(cell);
		}
		for (CellWrapper cell : line.getAllCellWrappers())
			cell.updateStatus();
		((WorkbenchWindow) PropertyUtil.findPropertyValue(ctx.anchor, WorkbenchWindow.class)).close();
	}
}
