/*
 * Toggles the editability of the selected table lines. The command predicate binds the toggle
 * state to the lines it scans and shows the icon once it finds a line that is not new. For a new
 * primary element it records the context and re-enables it when the element's used trigger fires.
 * Execute gives every line the inverse of the first line's state, refreshes the view context and
 * commits; undo and redo both flip the state back.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows to change the editability of table lines.
 */
public class ChangeLineRuleEditabilityJob extends Transaction {

	/**
	 * Per new element, the job contexts waiting for that element to be used; the set makes sure
	 * each context registers its listener only once.
	 */
	private static MapOfSets<ManagedElement, JobContext> newElements = new MapOfSets<>();

	private static LineFacade facade;
	
	public static final CommandType COMMAND = new ListeningCommandType(ChangeLineRuleEditabilityJob.class, (o, prim) -> {
	
		JobContext ctx = (JobContext) o;
		
		boolean showIcon = false;
		for(Object o2 : ctx.getElements()) {

			if(o2 instanceof LineFacade) {
			
				facade = (LineFacade) o2;
				ctx.toggled.bind(facade.editableProperty());
				ConfigViewJobSupport.checkEditable(ctx);			
				if(!((LineFacade) o2).isNew()) {
				
					showIcon = true;
					break;
				}
			}
		}
		
		if(prim instanceof ManagedElement && ((ManagedElement) prim).isNew()) {
			
			Set<JobContext> contexts = newElements.getList((ManagedElement) prim);
			// A context that is already recorded returns early, so a second listener is not added.
			if(contexts.contains(ctx)) return showIcon;
			contexts.add(ctx);
			
			((ManagedElement) prim).usedTrigger.addListener(v -> {

				// On first use the context is dropped and enabled again, and the element's entry
				// is removed once no contexts remain.
				contexts.remove(ctx);
				ctx.setEnabled(true);
				if(contexts.isEmpty()) newElements.remove((ManagedElement) prim);
			});
		}
		return showIcon;
	});

	private Set<LineFacade> facades = new HashSet<>();

	private boolean newState;

	public ChangeLineRuleEditabilityJob() {
		this.sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {

		List<Object> cols = ctx.getElements();
		if(cols.isEmpty() || !(cols.get(0) instanceof LineFacade)) return;

		LineFacade prim = (LineFacade) cols.get(0);

		// As with columns, all lines take the inverse of the first line's state rather than each
		// one toggling its own.
		newState = !prim.isEditable();

		for(Object o : cols) {

			LineFacade facade = (LineFacade) o;
			if(facade.setEditEnabled(newState, true)) {

				facades.add(facade);
			}
		}

		if(!facades.isEmpty()) {

			prim.controller.refreshLineRulesInViewContext();
			prim.getUndoManager().addAndCommitTransaction(this);
		}
	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.lineEditabilityChanged;
	}

	@Override
	public void undo() {

		// Flipping newState and then reapplying it reverses the last change, so redo can reuse
		// this method.
		newState = !newState;
		for(LineFacade facade : facades) {

			facade.setEditEnabled(newState, false);
		}
	}

	@Override
	public void redo() {

		undo();
	}

	@Override
	public Set<LineFacade> getDirtyElement() {

		return facades;
	}

}
