/*
 * Reconciles two rule managers after a property mapping's path was edited: the facade's own
 * manager for the local path and the mapping's manager for the full path, which may start with a
 * relation prefix. execute saves both previous texts, then builds the new full path from the
 * relation prefix and a resolved local path, or, when the path does not resolve, creates the
 * missing metamodel elements through the controller. All metamodel edits run between
 * startMMTransaction and endMMTransaction, and the collected elements are replayed by undo and
 * redo.
 */
package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.CreateMMElementsCollector;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This {@code Transaction} handles changes to the path of a PropertyMappingFacade.
 * This job also handles the situation in which an on-the-fly property, relation 
 * or type has been added previously. The changed path then might either rename the previously added 
 * property or it might introduce new path elements. Beside that, the job relies on the 
 * PropertyMappingFacade and its rule-managers to handle most of the work.
 */
public class SetOrCreatePropertyJob extends Transaction implements ImportController.IMMEditOnTheFlyJob {

	/** Command type of this transaction */
	public static CommandType COMMAND = new CommandType(SetOrCreatePropertyJob.class);
	
	ImportController controller;
	/**
	 * fMgr parses the facade's local path and pMgr the mapping's full path; every step below
	 * changes their texts in step.
	 */
	NavRuleManager fMgr, pMgr;
	private I18NMessage msg;
	private CreateMMElementsCollector mmElements;
	private PropertyMappingFacade facade;
	private TypeDefinition oldType;
	/**
	 * Stays null when the base-type branch never ran, so undo and redo test for null before
	 * unboxing.
	 */
	private Boolean baseWasEmpty;
	/**
	 * undo and redo swap these with the current texts, so after each call they hold the state the
	 * next call goes back to.
	 */
	private String oldPath, oldFullPath;
	private boolean wasTemporary;
	private PropertyFacade propCreated;
	private TypeFacade relCreated;
	/**
	 * oldMC is the single criterion the mapping left and newMC the one the controller fetched or
	 * created; both stay null when updateMergeCriteria changed nothing.
	 */
	private MergeCriterion oldMC, newMC;
	
	@Override
	public void execute(JobContext ctx) {
		facade = (PropertyMappingFacade) ctx.getPrimaryElement();
		msg = new I18NMessage(I18NKeys.setPropertyMapping, facade.column.mapping.getText());
		// Callers put the local text from before the edit into params, as the first-row heading
		// job does with the facade's rule manager text.
		oldPath = ctx.params;
		
		controller = facade.getController();
		// A refused metamodel transaction leaves everything unchanged and records no job.
		if (!controller.startMMTransaction(null)) return;
		fMgr = facade.getRuleManager();
		pMgr = facade.pm.getRuleManager();
		
		try {
			TypeDefinition td = facade.getType();
			// Without a base type the facade's type, or the base facade's type if it has none, is
			// offered as base; when that reports true, the captured text is set again so fMgr
			// parses it against the new base.
			if (facade.getBaseTd() == null){
				if (td == null) {
					td = facade.getBaseFacade().td;
				}
				String rule = facade.getTextAsIs();
				baseWasEmpty = facade.setBaseTypeIfChampion(td);
				if (baseWasEmpty) fMgr.setInitialText(rule);
			}
			
			if (!facade.hasErrors()) {
				IOperand local = fMgr.getCorrectPath();
				
				// A local path that is a type segment clears the local text and returns; finally
				// still commits, but setPermanent and the merge-criterion update are skipped.
				if ((local != null) && local.isTypeSegment()) {
					oldFullPath = pMgr.getText();
					fMgr.setInitialText("");
					return;
				}
				
				// Equal base types on both managers mean the full path takes no relation prefix.
				boolean isBase = pMgr.getBaseType() == fMgr.getBaseType();
				IOperand path = getFullRelPath();
				
				// Example: prefix segments a, b and local segment c become a, b, c by hanging c
				// after the prefix's last relevant segment; otherwise the local path alone becomes
				// the full path.
				if (path != null && local != null && !isBase) {
					IOperand temp = path.getLastRelevantSegment();
					temp.setNextSegment(local);
				} else {
					path = local;
				}
				
				oldFullPath = pMgr.getText();
				pMgr.setInitialText(path != null ? path.toString() : "");
				// A property created earlier on the fly is deleted once the path resolves to an
				// existing one.
				if (facade.newProp != null) {
					controller.deleteProperty(facade.newProp);
				}
			} else { // handle creation
				IOperand path = getFullRelPath();
				String last = path != null ? path.toString() : "";
				
				boolean isBase = pMgr.getBaseType() == fMgr.getBaseType();
				oldFullPath = pMgr.getText();
				// The raw facade text is tried as full path first; only if that fails is prefix
				// plus local text built.
				pMgr.setInitialText(facade.getTextAsIs());
				if (pMgr.hasError()) {
					// append the local path to the relation path
					String local = fMgr.getText();
					if (!local.isBlank()) {
						// Example: prefix "a" and local "c" give "a.c"; with the same base type or
						// an empty prefix no dot is added, giving "c".
						last += (isBase || last.isBlank()) ? "" : ".";
						last += local;
					}
					pMgr.setInitialText(last);
					
					// handle created property
					handleMMCreation();
				}
			}
			// The returned flag lets undo go back to temporary only when this call made the
			// mapping permanent.
			wasTemporary = facade.setPermanent(true);
			updateMergeCriteria(facade.pm);
		} finally {
			// Every return inside the try still ends the metamodel transaction, records this job
			// and refreshes the assignment.
			mmElements = controller.endMMTransaction();
			controller.addAndCommitTransaction(this);
			controller.refreshMappingAssignment(true);
		}
	}

	/**
	 * Trims a copy of pMgr's valid path to its relation prefix: a trailing base-type segment is
	 * cut from its parent, or gives null when it has no parent; otherwise whatever follows the
	 * last relevant segment is cut.
	 */
	private IOperand getFullRelPath() {
		IOperand path = pMgr.getCorrectPath();
		if (path != null) {
			path = pMgr.getCopy(path);
			IOperand last = path.getLastRelevantSegment();
			if (last.getSegmentType().isBaseType()) {
				if (last.getParent() != null) {
					last.getParent().setNextSegment(null);
				} else {
					path = null;
				}
			} else {
				last.setNextSegment(null);
			}
		} else {
			path = null;
		}
		return path;
	}
	
	private void handleMMCreation() {
		// Creation needs no question when the type or property is itself new; otherwise the user
		// must confirm a property in an existing type, and a refusal restores both saved texts.
		if (facade.isNewType() || facade.newProp != null || Logger.logMessage(Message.createConfirmMessage(new I18NMessage(I18NKeys.confirmNewPropInExistingType, facade.getType().getName())))) {
			controller.cancelRefresh();
			
			// renaming a new property
	 		if (facade.newProp != null && facade.relType == null) {
				String name = facade.getText();
				String adapted = controller.renameProperty(facade.newProp, name);
				pMgr.setInitialText(adapted);
				pMgr.refresh();
				fMgr.setInitialText(adapted);
				fMgr.refresh();
				msg = new I18NMessage(PropertyChangeEvent.nameChanged, name);
				return;
			}
			
			// create new path entities
			LineWrapper line = controller.getFirstRow();
			CellWrapper cell = line != null ? line.getCell(facade.column.mapping) : null;
			// Null when there is no first row or no cell for this column.
			TypeDefinition propType = cell != null ? cell.getImported().getType() : null;
			
			List<Object> newElements = controller.createNewPathElements(facade.pm, propType);
			if (newElements.isEmpty()) return;
			
			// Created elements are kept on the facade and in this job, so undo can clear and redo
			// restore them.
			for(Object o : newElements) {
				if (o instanceof TypeFacade) {
					relCreated = facade.relType = (TypeFacade) o;
				}
				if (o instanceof PropertyFacade) {
					propCreated = facade.newProp = (PropertyFacade) o;
				}
			}
			
			// try to update the path
			fMgr.refresh();
			
			// if there was an error, use the overlapping path
			if (fMgr.hasError()) {
				// If the local text still fails, the full path's last relevant segment becomes the
				// local text.
				fMgr.setInitialText(pMgr.getCorrectPath().getLastRelevantSegment().toString());
			}
		} else {
			fMgr.setInitialText(oldPath);
			pMgr.setInitialText(oldFullPath);
		}
	}
	
	/**
	 * Acts only when the mapping has exactly one criterion: it leaves it, which is marked deleted
	 * if removal fails, and joins the one the controller fetches or creates.
	 */
	private void updateMergeCriteria(PropertyMapping pm) {
		Set<MergeCriterion> mergeCriteria = pm.mergeCriteria;
		if (!mergeCriteria.isEmpty()) {
			Iterator<MergeCriterion> it = mergeCriteria.iterator();
			
			if (it.hasNext() && mergeCriteria.size() == 1) {
				controller.cancelRefresh();
				
				oldMC = it.next();
				if (!oldMC.remove(facade.pm)) {
					oldMC.setDeleted(true);
				}
				
				newMC = controller.getOrCreateMergeCriterion(facade.pm);
			}
		}
	}
	
	@Override
	public II18nMsg getMsg() {
		return msg;
	}

	@Override
	public CreateMMElementsCollector getMMElementsCollector() {
		return mmElements;
	}
	
	@Override
	public void undo() {
		// Metamodel changes are undone before texts, facade links and merge criteria are reset.
		if (mmElements != null) {
			mmElements.undo();
		}

		String p = pMgr.getText();
		pMgr.setInitialText(oldFullPath);
		oldFullPath = p;
		
		p = fMgr.getText();
		fMgr.setInitialText(oldPath);
		oldPath = p;
		
		if (baseWasEmpty != null && baseWasEmpty) {
			// The current type is saved so redo can offer it as base again.
			oldType = facade.getType();
			facade.setBaseTypeIfChampion(null);
		}
		
		if (wasTemporary) {
			facade.setPermanent(false);
		}
		
		if (relCreated != null) {
			facade.relType = null;
		}
		
		if (propCreated != null) {
			facade.newProp = null;
		}
		
		// Reverses execute's order: leave the new criterion, then rejoin the old one.
		if (newMC != null) {
			if (!newMC.remove(facade.pm)) {
				newMC.setDeleted(true);
			}
		}
		
		if (oldMC != null) {
			oldMC.addPropertyMapping(facade.pm);
			oldMC.setDeleted(false);
		}
		
		controller.refreshMappingAssignment(true);
	}
	
	@Override
	public void redo() {
		// Replays in roughly the reverse order of undo, starting with the metamodel elements.
		if (mmElements != null) {
			mmElements.redo();
		}
		
		if (relCreated != null) {
			facade.relType = relCreated;
		}
		
		if (propCreated != null) {
			facade.newProp = propCreated;
		}
		
		if (wasTemporary) {
			facade.setPermanent(true);
		}
		
		if (baseWasEmpty != null && baseWasEmpty) {
			facade.setBaseTypeIfChampion(oldType);
		}
		
		String p = pMgr.getText();
		pMgr.setInitialText(oldFullPath);
		oldFullPath = p;
		
		p = fMgr.getText();
		fMgr.setInitialText(oldPath);
		oldPath = p;
		
		if (oldMC != null) {
			if (!oldMC.remove(facade.pm)) {
				oldMC.setDeleted(true);
			}
		}
		if (newMC != null) {
			newMC.addPropertyMapping(facade.pm);
			newMC.setDeleted(false);
		}
		
		controller.refreshMappingAssignment(true);
	}
}
