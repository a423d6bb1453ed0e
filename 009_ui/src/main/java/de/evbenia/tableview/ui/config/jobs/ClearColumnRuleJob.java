/*
 * Clears the rule text of the selected columns, turns their editability off and refreshes each
 * column's content. The command is offered only when every selected element is a column. The old
 * rule texts, and which columns reported an editability change, are stored, so undo restores both
 * and redo clears them again. Columns with a blank rule are skipped, and if no rule was cleared
 * nothing is registered.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes the user definitions contained within a table's column through this GUI command.
 */
public class ClearColumnRuleJob extends Transaction {

	public static final CommandType COMMAND = new ListeningCommandType(ClearColumnRuleJob.class, (o, prim) -> {

		JobContext ctx = (JobContext) o;
		boolean showIcon = false;
		boolean otherElements = false;
		for(Object o2 : ctx.getElements()) {

			if(o2 instanceof ColumnFacade) {

				ConfigViewJobSupport.checkEditable(ctx);
				showIcon = true;
			} else {
				otherElements = true;
			}
		}

		// A single element that is not a column hides the command.
		return showIcon && !otherElements;
	});

	private Map<ColumnFacade, String> oldRules = new HashMap<>();

	private Set<ColumnFacade> oldEditable = new HashSet<>();

	public ClearColumnRuleJob() {
		this.sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {

		// The loop runs over a copy, so later changes to the context's element list do not affect
		// it.
		List<Object> cols = new LinkedList<>(ctx.getElements());
		for(Object o : cols) {

			ColumnFacade facade = (ColumnFacade) o;
			String oldRule = facade.getRuleManager().getText();
			// A blank rule is neither stored nor touched, so undo and redo ignore that column.
			if(oldRule.trim().isEmpty()) continue;

			oldRules.put(facade, oldRule);
			facade.setText("");
			// Only columns whose editability change was reported are remembered, so undo
			// re-enables just those.
			if(facade.setEditEnabled(false, false)) {

				oldEditable.add(facade);
			}
			facade.container.controller.updateColumnContent(facade, true);
		}

		if(!oldRules.isEmpty()) {

			// Undo is registered only when at least one rule was actually cleared.
			registerUndo(ctx);
		}
	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnRuleRemoved;
	}

	@Override
	public void undo() {

		for(ColumnFacade facade : oldRules.keySet()) {

			facade.setText(oldRules.get(facade));
			if(oldEditable.contains(facade)) facade.setEditEnabled(true, false);
			facade.container.controller.updateColumnContent(facade, true);
		}
	}

	@Override
	public void redo() {

		for(ColumnFacade facade : oldRules.keySet()) {

			facade.setText("");
			if(oldEditable.contains(facade)) facade.setEditEnabled(false, false);
			facade.container.controller.updateColumnContent(facade, true);
		}
	}

	@Override
	public Set<ColumnFacade> getDirtyElement() {

		// The dirty elements are exactly the columns whose rule was cleared.
		return oldRules.keySet();
	}

}
