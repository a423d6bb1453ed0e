package de.evbenia.model.ui.variables.control;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Editable stand-in of a global variable. Its changes are recorded on the controller's undo
 * manager and go into the validation context at once.
 */
public class VariableFacade extends ManagedElement implements IRuleFacade, IChangeListener {

	private final VariableDefinition var;

	private final VariablesController controller;

	/**
	 * Blank names are ignored. A name other than the variable's own is made unique among types,
	 * properties and variables and given to the variable.
	 */
	public final StringProperty name = new SimpleStringProperty("") {
		@Override
		public void set(String newValue) {
			if (newValue == null || newValue.isBlank())
				return;
			if (!newValue.equals(var.getName())) {
				newValue = controller.adaptVarName(newValue, VariableFacade.this);
				var.setName(newValue);
				controller.updateVariable(VariableFacade.this);
			}
			super.set(newValue);
		}
	};

	/**
	 * @param def The variable, or null for the "new" line, which gets a variable of its own.
	 */
	public VariableFacade(VariableDefinition def, VariablesController controller) {
		this.controller = controller;
		var = def != null ? def : new VariableDefinition("", controller.validationCtx);
		if (def != null)
			name.setValue(def.getName());
		var.ruleMgr.addListener(this);
		// A deleted variable leaves the context, an undone deletion comes back.
		deletedProp().addListener(o -> controller.updateVariable(this));
	}

	public VariableDefinition getVariable() {
		return var;
	}

	@Override
	public NavRuleManager getRuleManager() {
		return var.ruleMgr;
	}

	@Override
	public UndoManager getUndoManager() {
		return controller.getUndoManager();
	}

	/**
	 * Records the edited rule for undo and evaluates the variable anew.
	 */
	@Override
	public void applyEdit(String old, String current) {
		JobContext ctx = new JobContext(this);
		ctx.params = old;
		ctx.msg = new I18NMessage(VariableChangeEvent.ruleChanged, name.get());
		EditNavRuleJob.COMMAND.execute(ctx);
		controller.updateVariable(this);
	}
}
