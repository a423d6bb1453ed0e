package de.evbenia.importing.ui.facades;

import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * Actually not a fully qualified facade. Just provides a rule manager; edits are not applied.
 */
public class ChildruleFacade implements IRuleFacade, IChangeListener {
	
	/**
	 * The facade listens to its own rule manager; applyEdit ignores every notification, so edits
	 * are never applied.
	 */
	private NavRuleManager ruleMgr;
	
	public ChildruleFacade(ValidationContext ctx) {
		ruleMgr = new NavRuleManager(ctx);  
		ruleMgr.addListener(this);
	}

	@Override
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	@Override
	public UndoManager getUndoManager() {
		// No undo manager, so nothing done through this facade can be undone.
		return null;
	}

	@Override
	public void applyEdit(String old, String current) {
	}

	@Override
	public IOperand getRule() {
		return ruleMgr.getCorrectPath();
	}

	@Override
	public String getRuleText() {
		return ruleMgr.getOneLineText();
	}

	public void initialize(String path) {
		ruleMgr.setInitialText(path);
	}

	/**
	 * Takes over the activated indent string of the rule manager.
	 * 
	 * @return the rule manager's result of taking over
	 */
	public boolean updatePaths() {
		return ruleMgr.takeOverActivatedIndentString();
	}
	
}
