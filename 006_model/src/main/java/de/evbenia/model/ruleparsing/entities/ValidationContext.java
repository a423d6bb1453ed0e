/*
 * Holds the scope used to validate parsed rules: the variables visible at this level, the parsed
 * line rules with their edit flags, and type groupings. Contexts form a chain through parent.
 * Lookups such as getAllVariables and getAllAffectedTypes merge the results of every ancestor
 * level, while getVariables, hasCascadingRule and getLineRulesForType read only this level. Shared
 * services are fetched by name from the Environment. Rule initializers and rule managers are kept
 * in weak-keyed maps, and activateRules and updatePaths call each registered one.
 */
package de.evbenia.model.ruleparsing.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.IRuleInitializer;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public class ValidationContext {

	public final Environment env;
	public final ValidationContext parent;

	public final TransactionalList<VariableDefinition> variables = new TransactionalList<>();

	/**
	 * Maps each parsed rule to whether it may be edited; isEditEnabled reads this map.
	 */
	public final ListSortedMap<ParsedRule, Boolean> lineRules = new ListSortedMap<>();

	public final Map<TypeDefinition, TypeDefinition> groupings = new HashMap<>();

	public VariableDefinition initializingVariable;

	public PropertyDefinition defaultPd;

	public ValidationContext(Environment env) {
		this.env = env;
		this.parent = null;
	}

	/**
	 * A child context shares its parent's environment, so the component lookups below resolve to
	 * the same services at every level.
	 */
	public ValidationContext(ValidationContext parent) {
		this.env = parent.env;
		this.parent = parent;
	}

	public MetaModelManager getMmm() {
		return (MetaModelManager) env.getComponent("MetaModelManager");
	}

	public ModelKernelManager getModelKernelManager() {
		return (ModelKernelManager) env.getComponent("KernelManager");
	}

	public TypeManager getTypeManager(TypeDefinition td) {
		return getModelKernelManager().getTypeManager(td);
	}

	public ParametricFiltersManager getPFilterMgr() {
		return (ParametricFiltersManager) env.getComponent("ParametricFiltersManager");
	}

	public void clear() {
		variables.clear();
	}

	public ValidationContext getGlobalContext() {
		return parent == null ? this : parent.getGlobalContext();
	}

	public List<VariableDefinition> getAllVariables() {

		// Adds this level's variables first and then the parent's, so nearer definitions come
		// first; a variable present at two levels appears twice.
		List<VariableDefinition> vars = new ArrayList<VariableDefinition>(variables);
		if (parent != null)
			vars.addAll(parent.getAllVariables());

		return vars;
	}

	public List<VariableDefinition> getVariables(TypeDefinition td) {
		// Matches by identity on the base type and looks only at this level, not at parents.
		return variables.stream().filter((var) -> {
			return var.getBaseType() == td;
		}).collect(Collectors.toList());
	}

	public void addVariable(VariableDefinition var) {

		// Avoids duplicates within this level only; the same variable can still be added to a
		// parent.
		if (!variables.contains(var))
			variables.add(var);
	}

	public void removeVariable(VariableDefinition var) {
		variables.remove(var);
	}

	public ListSortedMap<ParsedRule, Boolean> getLineRules() {
		return lineRules;
	}

	public boolean isEditEnabled(ParsedRule rule) {
		Boolean editable = lineRules.get(rule);
		// An unknown rule, or one stored with a null flag, counts as not editable.
		return editable != null ? editable : false;
	}

	/**
	 * Collects the non-null resulting types of this level's line rules, then adds the results of
	 * every ancestor level.
	 */
	public Set<TypeDefinition> getAllAffectedTypes() {

		Set<TypeDefinition> types = new HashSet<>();

		if (lineRules != null) {

			for (ParsedRule rule : lineRules.keySet()) {

				TypeDefinition td = rule.getResultingType();
				if (td != null) {
					types.add(td);
				}

			}

		}

		if (parent != null)
			types.addAll(parent.getAllAffectedTypes());

		return types;
	}

	/**
	 * Looks only at this level. Example: for type A, a path with base type A, a next segment and a
	 * resulting property whose type is A returns true, while a single-segment path never matches.
	 */
	public boolean hasCascadingRule(TypeDefinition td) {

		if (lineRules != null) {

			for (ParsedRule rule : lineRules.keyList()) {

				IOperand path = rule.getCorrectPath();
				if (path == null)
					continue;

				TypeDefinition base = path.getBaseType();
				PropertyDefinition pd = path.getResultingPropDef();

				// a multi-segment path whose property points back to its own base type
				if (path.getNextSegment() != null && base == td && pd != null && base == pd.getType()) {
					return true;
				}
			}

		} else {
			return false;
		}

		return false;
	}

	/**
	 * Compares by identity, so passing null selects rules whose resulting type is null.
	 */
	public Set<ParsedRule> getLineRulesForType(TypeDefinition td) {

		Set<ParsedRule> rules = new HashSet<>();

		if (lineRules != null) {

			for (ParsedRule rule : lineRules.keySet()) {

				TypeDefinition tdx = rule.getResultingType();
				if (tdx == td) {
					rules.add(rule);
				}

			}
		} else {
			return rules;
		}

		return rules;
	}

	/**
	 * Weak keys keep registration from holding initializers or managers in memory once nothing
	 * else references them.
	 */
	private WeakHashMap<IRuleInitializer, Object> ruleInitializers = new WeakHashMap<>();
	private WeakHashMap<NavRuleManager, Object> ruleListeners = new WeakHashMap<>();
	
	public void registerRuleInitializer(IRuleInitializer mgr) {
		ruleInitializers.put(mgr, null);
	}

	/**
	 * Registration is repeated on each ancestor, so updatePaths on any enclosing context also
	 * reaches this manager.
	 */
	public void registerRuleMgr(NavRuleManager mgr) {
		ruleListeners.put(mgr, null);

		if (parent != null)
			parent.registerRuleMgr(mgr);
	}

	public void activateRules() {

		// Calls initializeRuleManagers on each registered initializer.
		CollectionsUtil.loopOnce(ruleInitializers.keySet(), (mgr) -> mgr.initializeRuleManagers());

	}

	public void updatePaths() {

		CollectionsUtil.loopOnce(ruleListeners.keySet(), (mgr) -> {
			// Each registered manager, including those registered through child contexts, adopts
			// its activated indent string.
			mgr.takeOverActivatedIndentString();
		});
	}

}
