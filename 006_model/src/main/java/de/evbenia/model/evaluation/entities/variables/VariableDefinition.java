package de.evbenia.model.evaluation.entities.variables;

import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * A named rule that other rules use by its name. A variable with a base type is evaluated per
 * element of that type, one without base type once (global variable).
 */
public class VariableDefinition {

	/** Fires with this variable when its name or rule changes. */
	public final ChangeTrigger<VariableDefinition> changeTrigger = new ChangeTrigger<>();

	/** The rule of the variable; its base type is the variable's base type. */
	public final NavRuleManager ruleMgr;

	private String name;

	public VariableDefinition(String name, ValidationContext ctx) {
		this.name = name;
		ruleMgr = new NavRuleManager(ctx);
		ruleMgr.variable = this;
		ruleMgr.text.addListener(o -> changeTrigger.changed(this));
		ruleMgr.baseTd.addListener(o -> changeTrigger.changed(this));
		ruleMgr.varChangeTrigger.addListener(t -> changeTrigger.changed(this));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		changeTrigger.changed(this);
	}

	public TypeDefinition getBaseType() {
		return ruleMgr.getBaseType();
	}

	public IOperand getCorrectPath() {
		return ruleMgr.getCorrectPath();
	}
}
