/*
 * Connects a column's link rule manager with the table configuration's undo history. It registers
 * itself as a change listener on the given manager, and applyEdit turns each rule text edit into a
 * run of the edit-link job. Undo manager and enablement both come from the owning column's
 * container controller, so link edits follow that controller's editable state.
 */
package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.tableview.ui.config.jobs.EditLinkRuleJob;

import javafx.beans.binding.BooleanExpression;

/**
 * Rule facade managing the link rule of a column.
 *
 */
public class LinkFacade implements IRuleFacade, IChangeListener {

	private NavRuleManager mgr;

	public final ColumnFacade column;

	public LinkFacade(NavRuleManager mgr, ColumnFacade column) {

		this.mgr = mgr;
		this.column = column;
		mgr.addListener(this);
	}

	public NavRuleManager getRuleManager() {

		return mgr;
	}

	@Override
	public UndoManager getUndoManager() {
		return column.container.controller;
	}

	@Override
	public CommandType getEditJobCommand() {
		return EditLinkRuleJob.COMMAND;
	}

	@Override
	public BooleanExpression enablement() {

		return column.container.controller.getEditableProperty();
	}

	@Override
	public void applyEdit(String old, String current) {
		JobContext ctx = new JobContext(this);
		// The previous rule text is handed to the job as its parameter.
		ctx.params = old;
		EditLinkRuleJob.COMMAND.execute(ctx);
	}

}
