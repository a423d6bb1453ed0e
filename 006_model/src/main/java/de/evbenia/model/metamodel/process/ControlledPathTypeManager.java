package de.evbenia.model.metamodel.process;

import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the types of the controlled path properties, and, as the rule initializer of the global
 * validation context, the rule managers of the meta model: those of the controlled paths and of
 * the default values. So the paths and default values follow renames in the meta model.
 */
public class ControlledPathTypeManager implements IApplicationComponent, IRuleInitializer {

	private Environment env;

	/**
	 * The controlled path types of the meta model.
	 */
	private final List<ControlledPathTypeDefinition> types = new ArrayList<>();

	@Override
	public String getId() {
		return "ControlledPathTypeManager";
	}

	/**
	 * After the meta model manager.
	 */
	@Override
	public double getPriorityLevel() {
		return 3.1;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;
	}

	/**
	 * The meta model is loaded by now.
	 */
	@Override
	public void start() {
		initializeControlledPathTypeDefinitions();
		getCtx().registerRuleInitializer(this);
	}

	@Override
	public void dispose() {
		types.clear();
	}

	/**
	 * @return The type the property has already, else a new one for it.
	 */
	public ControlledPathTypeDefinition getCPathType(PropertyDefinition pd) {
		return pd.getType() instanceof ControlledPathTypeDefinition ? (ControlledPathTypeDefinition) pd.getType()
				: new ControlledPathTypeDefinition(pd);
	}

	/**
	 * Collects the controlled path types of the current meta model.
	 */
	public void initializeControlledPathTypeDefinitions() {
		types.clear();
		for (TypeDefinition td : getMmm().getMetaModel().types) {
			for (PropertyDefinition pd : td.propDefs) {
				if (pd.getType() instanceof ControlledPathTypeDefinition) {
					types.add((ControlledPathTypeDefinition) pd.getType());
				}
			}
		}
	}

	@Override
	public void initializeRuleManagers() {
		ValidationContext ctx = getCtx();
		getMmm().initializeRuleManagers(ctx);
		initializeControlledPathTypeDefinitions();
		for (ControlledPathTypeDefinition cpt : types) {
			cpt.initPathMgr(ctx);
		}
	}

	private MetaModelManager getMmm() {
		return (MetaModelManager) env.getComponent("MetaModelManager");
	}

	private ValidationContext getCtx() {
		return ((VariablesManager) env.getComponent("VariablesManager")).globalContext.validationCtx;
	}
}
