package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.jobs.DropNavigationRulesJob;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Job to handle drag-and-drop operations for {@link DropContext}s. If the drop
 * is not within the same table the event is forwarded to
 * {@link DropNavigationRulesJob}.<br>
 * Otherwise the dropped {@link ColumnFacade}s are moved to the position of the
 * target column and the {@link HeadlineFacade}s are mapped to the columns of the
 * resulting list.<br>
 * Only those {@link ColumnFacade}s are moved which refer to the same
 * {@link TypeDefinition} as the target column does.
 */
public class MoveColumnRulesJob extends Transaction {

	/** The corresponding {@link CommandType} for this {@link Transaction}. */
	public static final CommandType COMMAND = new CommandType(MoveColumnRulesJob.class);

	/** Indicator for being done. */
	private Boolean done;
	/** The original columns mapping. */
	private Map<HeadlineFacade, ColumnFacade> origMap;
	/** The new columns mapping. */
	private Map<HeadlineFacade, ColumnFacade> newMap;
	/** The columns container to be changed. */
	private ColumnsContainerFacade container;

	/**
	 * Default constructor.
	 */
	public MoveColumnRulesJob() {
	}

	/**
	 * Only a {@link DropContext} is handled. This context holds all required
	 * information. Depending on the context's {@link DropContext#sameTable}
	 * indication either this {@link Transaction} or
	 * {@link DropNavigationRulesJob} is executed.
	 */
	public void execute(JobContext ctx) {
		// Only the first execute with a DropContext acts; for a drop from another table done stays
		// null, so undo and redo of this job do nothing.
		if (done == null && ctx instanceof DropContext) {
			DropContext dropCtx = (DropContext) ctx;
			if (dropCtx.sameTable) {
				// Only the first target element is used; its container and type definition decide
				// what moves.
				ColumnFacade ref = (ColumnFacade) dropCtx.targetElements.get(0);
				List<ColumnFacade> toBeMoved = new LinkedList<>();
				container = ref.container;
				// The mapping is copied before the sequence changes, so undo can restore it.
				origMap = new HashMap<>(container.columnsMap);
				TypeDefinition td = ref.getTd();
				for (Object o : dropCtx.sourceElements) {
					ColumnFacade toMove = (ColumnFacade) o;
					// Type definitions are compared by identity; source columns of another type
					// stay in place.
					if (toMove.getTd() == td)
						toBeMoved.add(toMove);
				}
				moveColumns(toBeMoved, ref);
				container.setColumnSequence(newMap);
				container.controller.addAndCommitTransaction(this);
				done = true;
			} else {
				// A drop from another table is delegated and this job is not registered.
				DropNavigationRulesJob.COMMAND.execute(ctx);
			}
		}
	}

	/**
	 * Based on the source and the target columns for each headline that will
	 * follow in the updated order the column is detected.
	 * 
	 * @param toBeMoved the columns already identified to be moved
	 * @param ref       the new reference to sort for
	 */
	private void moveColumns(List<ColumnFacade> toBeMoved, ColumnFacade ref) {
		newMap = new HashMap<>();
		// pos is taken before removal. Example: columns [a, b, c, d], ref c at 2, moving a gives
		// [b, c, d], then [b, c, a, d].
		int pos = container.columns.indexOf(ref);
		LinkedList<ColumnFacade> waiting = CollectionsUtil.getLinkedListCopy(container.columns);
		waiting.removeAll(toBeMoved);
		waiting.addAll(Math.min(pos, waiting.size()), toBeMoved);
		// Headlines are paired with columns in order; waiting must hold at least as many columns
		// as there are headlines, or removeFirst throws.
		CollectionsUtil.loopOnce(container.controller.headlines,
				hl -> newMap.put(hl, waiting.removeFirst()));
	}

	/**
	 * If executed before then the former column positions are reset.
	 */
	@Override
	public void undo() {
		if (done != null && done) {
			container.setColumnSequence(origMap);
			done = false;
		}
	}

	/**
	 * If executed before then the column positions are set as was done for a former
	 * execution.
	 */
	@Override
	public void redo() {
		if (done != null && !done) {
			container.setColumnSequence(newMap);
			done = true;
		}
	}

	/**
	 * The {@link Transaction}s {@link II18nMsg msg}.
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnSequenceChanged;
	}

}
