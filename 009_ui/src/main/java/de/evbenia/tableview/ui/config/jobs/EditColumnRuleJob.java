package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.views.table.process.TableDescriptionManager;

/**
 * A job to edit a column's rule.
 */
public class EditColumnRuleJob extends EditNavRuleJob {

	/** The corresponding {@link CommandType} for this {@link Transaction}. */
	@SuppressWarnings("unchecked")
	public static final CommandType COMMAND = new CommandType(EditColumnRuleJob.class);

	/** Optional reference to the old formatter. */
	private IEvalResultFormatter formatter;
	/** Optional reference to the columns old alignment. */
	private int alignment = -1;
	/** Optional reference to the headline's title in case of a new element. */
	private String headlineTitle;
	/** The flag indicates that the edit mode should be switched. */
	private boolean switchEditEnabled;
	/** The edit mode that was set when the edit mode was switched. */
	private boolean editEnabled;

	/**
	 * Default constructor.
	 */
	public EditColumnRuleJob() {
		super();
	}

	/**
	 * Registers this transaction's message id before the base class execution and
	 * then records the column's old formatter, alignment, headline title and edit
	 * mode.
	 */
	@Override
	public void execute(JobContext ctx) {
		if (done == null) {
			// The message must be set before super.execute records the transaction.
			ctx.msg = ViewConfigUndoEventKey.columnRuleChanged;
			super.execute(ctx);
			ColumnFacade colFacade = (ColumnFacade) facade;
			String current = colFacade.getTextAsIs();
			formatter = colFacade.getFormatter();
			// Captured before updateFormatter, which may replace the column's formatter.
			boolean wasNumber = formatter instanceof NumberFormatter ? true : false;
			// The old formatter is kept only when updateFormatter reports a change; then doUndo
			// can restore it and the content update at the end is skipped.
			if (formatter != null)
				if (!colFacade.updateFormatter())
					formatter = null;
			// A column that newly becomes a number target gets alignment index 5; the previous
			// index is stored only if the setter reports a change, otherwise alignment stays -1
			// and undo leaves it alone.
			if (!wasNumber && colFacade.isNumberTarget()) {
				int old = colFacade.getAlignmentIndex();
				if (colFacade.setAlignmentIndex(5))
					this.alignment = old;
			}
			boolean wasTemp = colFacade.getHl().isTemporary;
			// A temporary headline becomes permanent once its rule has text, and the controller is
			// asked to assure an additional column.
			if (wasTemp && !current.isEmpty()) {
				colFacade.getHl().isTemporary = false;
				colFacade.container.controller.assureAdditionalColumn();
			}
			String oldHl = colFacade.getHl().getName();
			// Only temporary or placeholder-named headlines are renamed from the resulting
			// property definition, preferring a non-blank defltHeadline; any exception leaves the
			// name and headlineTitle unchanged.
			if (wasTemp || oldHl.startsWith(TableDescriptionManager.getNewDescHeadlineName())
					|| oldHl.startsWith(colFacade.getTempHeadlineName())) {
				try {
					PropertyDefinition pd = colFacade.getResultingPropDef();
					String name = pd.getName();
					if (pd.defltHeadline != null && !"".equals(pd.defltHeadline.trim()))
						name = pd.defltHeadline;
					colFacade.getHl().setName(name);
					headlineTitle = oldHl;
				} catch (Exception e) {
				}
			}
			EditabilityCheckResult result = 
					EditabilityTester.testPropertyEditability(colFacade.getPath(), false);
			boolean editable = result.isEditable();
			// Edit mode changes when a rule is set for the first time or when an editable column's
			// path is no longer editable; switchEditEnabled is set only if the setter reports a
			// change.
			if ((!current.isEmpty() && (oldRule == null || oldRule.isEmpty()) ||
					(colFacade.isEditable() && !editable)) &&
					colFacade.setEditEnabled(editable, false)) {
				switchEditEnabled = true;
				editEnabled = editable;
			}
			if (formatter == null)
				colFacade.container.controller.updateColumnContent(colFacade, true);
			done = true;
		}
	}

	/**
	 * Undoes this {@link Transaction} if it has been executed.
	 */
	@Override
	public void undo() {
		if (done != null && done) {
			super.undo();
			ColumnFacade colFacade = (ColumnFacade) facade;
			colFacade.container.controller.updateColumnContent(colFacade, true);
			done = false;
		}
	}

	/**
	 * Take back the old formatter, alignment, headline title and edit mode.
	 */
	@Override
	protected void doUndo() {
		super.doUndo();
		ColumnFacade colFacade = (ColumnFacade) facade;
		if (formatter != null) {
			// Swapping keeps the current formatter in the field, so doRedo can swap it back.
			IEvalResultFormatter oldFormatter = formatter;
			formatter = colFacade.getFormatter();
			colFacade.resetFormatter(oldFormatter);
		}
		if (alignment >= 0)
			colFacade.setAlignmentIndex(alignment);
		if (headlineTitle != null) {
			String old = colFacade.getHl().getName();
			// Swapping the names lets the same field serve both undo and redo.
			colFacade.getHl().setName(headlineTitle);
			headlineTitle = old;
		}
		if (switchEditEnabled)
			colFacade.setEditEnabled(!editEnabled, false);
	}

	/**
	 * Executes this {@link Transaction} again if it has been undone before.
	 */
	@Override
	public void redo() {
		if (done != null && !done) {
			// When handleNewElementRedo does not deal with the redo, the base redo runs.
			if (!handleNewElementRedo())
				super.redo();
			ColumnFacade colFacade = (ColumnFacade) facade;
			colFacade.container.controller.updateColumnContent(colFacade, true);
			done = true;
		}
	}

	/**
	 * Reapply the formatter, alignment, headline title and edit mode.
	 */
	@Override
	protected void doRedo() {
		super.doRedo();
		ColumnFacade colFacade = (ColumnFacade) facade;
		if (formatter != null) {
			IEvalResultFormatter oldFormatter = formatter;
			formatter = colFacade.getFormatter();
			colFacade.resetFormatter(oldFormatter);
		}
		if (alignment >= 0)
			colFacade.setAlignmentIndex(5);
		if (headlineTitle != null) {
			String old = colFacade.getHl().getName();
			colFacade.getHl().setName(headlineTitle);
			headlineTitle = old;
		}
		if (switchEditEnabled)
			colFacade.setEditEnabled(editEnabled, false);
	}
}
