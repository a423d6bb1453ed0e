package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.facades.TypeMappingFacade;
import de.evbenia.model.metamodel.process.MetaModelManager;

import java.util.ListIterator;

/**
 * This job allows to toggle the first row of the imported data to be used as headings. If
 * an earlier toggle is found on the undo or redo list, the job chains back to it; otherwise
 * the first line is used as headline and rules are created for the property mappings
 * without a path.
 */
public class SwitchFirstRowHeadingJob extends Transaction {

	
	/** Command type of this transaction */
	public static final CommandType COMMAND = new CommandType(SwitchFirstRowHeadingJob.class);
	private ImportController controller;
	private II18nMsg msg;
	
	/** 
	 * Creates a new instance of this {@code Transaction}, which is not
	 * executed in the calling thread and uses a static message.
	 */
	public SwitchFirstRowHeadingJob() {
		sameThread = false;
		msg = I18NKeys.useFirstRowHeadings;
	}
	
	@Override
	public synchronized void execute(JobContext ctx) {
		controller = (ImportController) PropertyUtil.findPropertyValue(ctx.anchor, ImportController.class);
		if (controller == null) {
			controller = (ImportController) ctx.properties.get(ImportController.class);
		}
		// Only imports with exactly one type mapping can switch headings.
		if (controller == null || controller.typeMappings.size() != 1) return;
		
		// Counts the entries above the newest earlier switch. For example, the undo list [S, X, Y]
		// gives i = 2, so chaining 3 undoes back through S.
		int i=0;
		ListIterator<ITransaction> it = controller.undoList.listIterator(controller.undoList.size());
		while(it.hasPrevious()) {
			ITransaction tr = it.previous();
			if (tr instanceof SwitchFirstRowHeadingJob) {
				break;
			}
			i++;
		}
		// i equals the list size when no earlier switch was found.
		if (i < controller.undoList.size()) {
			UndoService.getDefault().chainUndo(controller, i+1);
			return;
		}
		
		i=0;
		ListIterator<ITransaction> redoIt = controller.redoList.listIterator(controller.redoList.size());
		while(redoIt.hasPrevious()) {
			ITransaction tr = redoIt.previous();
			if (tr instanceof SwitchFirstRowHeadingJob) {
				break;
			}
			i++;
		}
		// The same search on the redo list, so redoing up to the switch brings the headings back.
		if (i < controller.redoList.size()) {
			UndoService.getDefault().chainRedo(controller, i+1);
			return;
		}
		
		// A fresh switch is recorded only when data exists.
		if (controller.hasData()) {
			controller.addTransaction(this);
		
			TypeMappingFacade tm = controller.typeMappings.get(0);
			controller.useFirstLineAsHeadline();
			for(PropertyMappingFacade pm : tm.container.mappings) {
				// Mappings without a path get one from their heading text, adapted to a valid
				// name.
				if (pm.getPath() == null) {
					CellWrapper cell = controller.firstRow.getCell(pm.column.mapping);
 					String text = cell != null ? cell.getText() : "";
					if (!text.isBlank()) {
						text = MetaModelManager.adaptName(text);
						JobContext newCtx = new JobContext(pm);
						// The old rule text becomes params, which SetOrCreatePropertyJob keeps as
						// oldPath for undo.
						newCtx.params = pm.getRuleManager().getText();
						pm.setText(text);
						SetOrCreatePropertyJob.COMMAND.execute(newCtx);
					}
				}
			}

			controller.commitTransaction();
		}
	}
	
	@Override
	public void undo() {
		super.undo();
		// The first line is reset after super.undo, while redo sets it again before super.redo.
		controller.resetFirstLine();
	}
	
	@Override
	public void redo() {
		controller.useFirstLineAsHeadline();
		super.redo();
	}
	
	@Override
	public II18nMsg getMsg() {
		return msg;
	}
}
