package de.evbenia.model.metamodel.entities;

import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * Type of a controlled path property: its values are texts, controlled by a path that starts at
 * the owner of the property and is kept in the property's values (see
 * {@link PropertyDefinition#getValues()}). Each such property has a type of its own.
 */
public class ControlledPathTypeDefinition extends StringTypeDefinition {

	/**
	 * The type name under which the properties keep this type.
	 */
	public static final String NAME = "ControlledPath";

	public final PropertyDefinition pd;

	/**
	 * Rule manager of the path, see {@link #initPathMgr(ValidationContext)}.
	 */
	private NavRuleManager pathMgr;

	public ControlledPathTypeDefinition(PropertyDefinition pd) {
		this.pd = pd;
		setName(NAME);
	}

	/**
	 * Sets up the rule manager of the path, registered with the context. When the meta model
	 * changes, the context's updatePaths gives the manager the new text of the path, which then
	 * goes into the property's values.
	 * @param ctx Context providing implementations of rule elements.
	 */
	public void initPathMgr(ValidationContext ctx) {
		if (pathMgr == null) {
			pathMgr = new NavRuleManager(ctx);
			pathMgr.mmChangeTrigger.addListener(t -> pd.setValues(pathMgr.getText()));
			ctx.registerRuleMgr(pathMgr);
		}
		pathMgr.setBaseType(pd.getOwner());
		pathMgr.setInitialText(pd.getValues());
	}
}
