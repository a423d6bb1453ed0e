/*
 * Toggles the editable flag of the selected columns. For a changed column whose path is a
 * navigation segment without a variable into a non-base type, it also switches on relation
 * editability for that type on every line whose resulting type equals the column's type, unless
 * the line already has a nonzero level. Changed columns and line-level records are stored, so undo
 * and redo can reverse and replay both effects.
 */
package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows to change the editability of the user definitions for columns. The job both supports
 * simple editability flags as well as relation editability definitions.
 */
public class ChangeColumnRuleEditabilityJob extends Transaction {

	/**
	 * The icon shows only for a column as primary element; ctx.toggled is bound to the first
	 * column element found, and the loop stops there.
	 */
	public static final ListeningCommandType COMMAND = new ListeningCommandType(ChangeColumnRuleEditabilityJob.class, (o, prim) ->  {

		JobContext ctx = (JobContext) o;		
		boolean showIcon = prim instanceof ColumnFacade;
		
		if(showIcon) {

			ColumnFacade facade;
			boolean enable = false;

			for(Object o2 : ctx.getElements()) {

				if(o2 instanceof ColumnFacade) {

					facade = (ColumnFacade) o2;
					ConfigViewJobSupport.checkEditable(ctx);
					
					enable = true;
					
					ctx.toggled.bind(facade.editableProperty());
					break;
				}
			}
		
			showIcon = enable;		
		}
	
		return showIcon;
	});

	private Set<ColumnFacade> facades = new HashSet<>();
	private Set<RelEditableRecord> rels = new HashSet<>();

	private boolean newState;

	public ChangeColumnRuleEditabilityJob() {
		this.sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {

		List<Object> cols = ctx.getElements();
		if(cols.isEmpty() || !(cols.get(0) instanceof ColumnFacade)) return;

		ColumnFacade prim = (ColumnFacade) cols.get(0);

		// Every column gets the inverse of the first column's state rather than its own state
		// being toggled. Elements that are not columns are skipped.
		newState = !prim.isEditable();

		for(Object o : cols) {

			if(!(o instanceof ColumnFacade)) continue;
			ColumnFacade facade = (ColumnFacade) o;
			// Only columns whose state really changed are recorded; passing true lets a refused
			// enable be logged.
			if(facade.setEditEnabled(newState, true)) {

				facades.add(facade);
				
				IOperand path = facade.getPath();

				if(path instanceof NavigationSegment && ((NavigationSegment)path).var == null) {
					
					TypeDefinition td = path.getSegmentType();

					if(td != null && !td.isBaseType()) {

						for(LineFacade line : facade.container.controller.lineRules.getElementsWithoutNew()) {

							if(line != null && line.getResultingType() == facade.getTd()) {

								Integer editLevel = line.relEditability.get(td);
								// Only an unset or zero level is overwritten: it becomes 1 if the
								// column ended editable, otherwise 0, and a record with previous
								// level 0 is kept for undo.
								if(!(editLevel != null && editLevel != 0)) {

									editLevel = facade.isEditable() ? 1 : 0;
									line.relEditability.put(td, editLevel);
									// the previous level was unset or 0
									rels.add(new RelEditableRecord(line, td, 0));
									facade.container.controller.refreshLineRulesInViewContext();
								}
							}
						}
					}
				}
			}
		}

		if(!facades.isEmpty()) {

			prim.getUndoManager().addAndCommitTransaction(this);
		}
	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnEditableChanged;
	}

	@Override
	public void undo() {

		// Undo flips newState and reapplies it without messages: after execute enabled the
		// columns, undo disables them and redo, which calls undo, enables them again.
		newState = !newState;
		for(ColumnFacade facade : facades) {

			facade.setEditEnabled(newState, false);
		}

		for(RelEditableRecord rel : rels) {
			
			rel.undo();
		}
	}

	@Override
	public void redo() {

		undo();
	}

	@Override
	public Set<ColumnFacade> getDirtyElement() {

		return facades;
	}

	private static class RelEditableRecord {

		LineFacade line;

		TypeDefinition td;

		int level;

		public RelEditableRecord(LineFacade line, TypeDefinition td, int level) {
			this.line = line;
			this.td = td;
			this.level = level;
		}

		public void undo() {

			// The entry was put during execute, so the lookup finds a value.
			int newLevel = line.relEditability.get(td);
			// Swapping the stored level with the current one lets the same call serve undo and
			// redo, for example 1 back to 0 and then 0 to 1.
			line.relEditability.put(td, level);
			level = newLevel;

			line.controller.refreshLineRulesInViewContext();
		}
	}

}
