/*
 * Applies a type chosen for a property mapping, given as text in params. Menu entries only switch
 * the editor or confirm the base type; a known type name is set on the facade with a relation
 * created when needed; otherwise an on-the-fly type is renamed or a new relation or root type is
 * created. A property created earlier is detached, and the property job is run again inside this
 * transaction before it commits.
 */
package de.evbenia.importing.ui.transactions;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.CreateMMElementsCollector;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

/**
 * This {@code Transaction} handles changes concerning the TypeFacade of
 * a PropertyMappingFacade and relies on the facade to make most of the necessary
 * changes.
 */
public class SetOrCreateRelatedTypeJob extends Transaction implements ImportController.IMMEditOnTheFlyJob {

	/** Command type of this transaction */
	public static CommandType COMMAND = new CommandType(SetOrCreateRelatedTypeJob.class);
	
	/**
	 * Stays null on every path that changes nothing, and then finally neither records nor commits
	 * the job.
	 */
	private II18nMsg msg;
	private CreateMMElementsCollector mmElements;
	private PropertyMappingFacade facade;
	/**
	 * Set only on the rename path; undo and redo read this and newlyCreated to tell which branch
	 * ran.
	 */
	private TypeFacade toRename;
	private TypeDefinition oldType;
	private TypeFacade newlyCreated;
	private Boolean baseWasEmpty;
	/**
	 * Property created earlier on the fly, detached on execute and attached again by undo.
	 */
	private PropertyFacade oldProp;
	
	@Override
	public void execute(JobContext ctx) {
		facade = (PropertyMappingFacade) ctx.getPrimaryElement();
		String name = ctx.params;
		String previous = facade.nameToSet;
		facade.nameToSet = name;

		
		oldType = facade.getType();
		// Choosing the current type again changes nothing; if the previous entry was an on-the-fly
		// menu text, it is put back into nameToSet.
		if (name.equals(oldType != null ? oldType.getName() : "")) {
			if (I18NKeys.newTypeOnTheFly.getText().equals(previous) || I18NKeys.renameTypeOnTheFly.getText().equals(previous)) {
				facade.nameToSet = previous;
			}
			return;
		}

		// None of these entries is recorded as a transaction.
		if (I18NKeys.newTypeOnTheFly.getText().equals(name) || I18NKeys.renameTypeOnTheFly.getText().equals(name)) {
			facade.useTypeTextEditor.set(true);
			return;
		} else if (I18NKeys.confirmBaseType.getText().equals(name)) {
			baseWasEmpty = facade.setBaseTypeIfChampion(facade.getBaseFacade().td);
			return;
		}
		facade.useTypeTextEditor.set(false);
		
		ImportController controller = facade.getController();
		MMEditorController editor = controller.getMMEditorController();
		if (!controller.startMMTransaction(null)) return;

		try {
			TypeDefinition td = editor.mmm.getType(name);
			TypeDefinition baseTd = facade.getBaseTd();
			
			if (td != null) {
				PropertyDefinition rel = facade.getRelation(td);
				PropertyMappingFacade champion = controller.getChampionProperty();
				// An existing type without a relation while another mapping is champion is only
				// accepted for a new type; otherwise a message is shown and msg stays null.
				if (rel == null && champion != null && champion != facade) {
					if (!facade.isNewType()) {
						Logger.showMessage(I18NKeys.cannotRelateExistingTypes);
						return;
					}
					controller.createNewRelation(baseTd, td.getName());
				}
				
				facade.setType(td);
				
				// The earlier on-the-fly property is detached here and deleted in finally.
				oldProp = facade.newProp;
				facade.newProp = null;
				
				baseWasEmpty = facade.setBaseTypeIfChampion(td);
				msg = new I18NMessage(I18NKeys.setType, name);
			} else if (I18NKeys.renameTypeOnTheFly.getText().equals(previous)) {
				toRename = facade.relType;
				if (toRename == null) toRename = facade.getBaseFacade();
				if (toRename == null || toRename.isDeleted()) return;
					
				// The editor may change the name, and the message uses the changed one.
				name = editor.adaptTypeName(name, toRename);
				controller.renameType(toRename, name);
				baseWasEmpty = facade.setBaseTypeIfChampion(toRename.td);
				msg = new I18NMessage(I18NKeys.renameType, name);
			} else {
				// With a base type the name becomes a new related type; without one it becomes a
				// new root type that is also offered as base.
				if (baseTd != null) {
					newlyCreated = controller.createNewRelation(baseTd, name);
					facade.registerNewType(newlyCreated);
					
					if (facade.newProp != null) {
						oldProp = facade.newProp;
						facade.newProp = null;
					}
				} else {
					newlyCreated = controller.createNewType(name);
					facade.setType(newlyCreated.td);
					baseWasEmpty = facade.setBaseTypeIfChampion(newlyCreated.td);
				}
				msg = new I18NMessage(I18NKeys.newType, name);
			}
		} finally {
			mmElements = controller.endMMTransaction();
			if (msg != null) {
				// The job is added before the nested property job runs, so that job joins this
				// transaction, which commits only afterwards.
				controller.addTransaction(this);
				if (oldProp != null) {
					oldProp.setDeleted(true);
					oldProp.pd.getOwner().propDefs.remove(oldProp.pd);
					// The old property's name becomes the facade text, so the path job resolves it
					// again under the new type.
					facade.setText(oldProp.getName());
					
					JobContext ct2 = new JobContext(facade);
					SetOrCreatePropertyJob.COMMAND.execute(ct2);
				}
				controller.commitTransaction();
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
		super.undo();
		TypeDefinition t = facade.getType();
		
		// After creation the old type is set back; after selecting a type, old and current are
		// swapped for redo; a rename leaves the type as is.
		if (newlyCreated != null) {
			facade.setType(oldType);
		} else if (toRename == null) {
			facade.setType(oldType);
			oldType = t;
		}
		if (baseWasEmpty != null && baseWasEmpty) {
			facade.setBaseTypeIfChampion(null);
			if (newlyCreated == null) oldType = t;
		}
		
		if (mmElements != null) {
			mmElements.undo();
		}
		
		// Attaches the old property again and writes its name into both the rule manager and the
		// facade text.
		if (oldProp != null) {
			oldProp.setDeleted(false);
			oldProp.pd.getOwner().propDefs.add(oldProp.pd);
			facade.newProp = oldProp;
			facade.pm.getRuleManager().setInitialText(oldProp.getName());
			facade.setText(oldProp.getName());
		}
	}
	
	@Override
	public void redo() {
		if (mmElements != null) {
			mmElements.redo();
		}
		
		TypeDefinition t = facade.getType();
		if (baseWasEmpty != null && baseWasEmpty) {
			facade.setBaseTypeIfChampion(newlyCreated != null ? newlyCreated.td : oldType);
		}
		
		if (newlyCreated != null) {
			facade.setType(newlyCreated.td);
		} else if (toRename == null) {
			facade.setType(oldType);
			oldType = t;
		}
		
		if (oldProp != null) {
			oldProp.setDeleted(true);
			oldProp.pd.getOwner().propDefs.remove(oldProp.pd);
			facade.newProp = null;
		}
		
		// Super's redo runs last, mirroring undo, which calls super first.
		super.redo();
	}
}
