package de.evbenia.importing.entities;

import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Merge key of a type: imported rows are matched with the existing elements of {@link #getMergeType()}
 * whose values equal the row's values of the key mappings.
 */
public class MergeCriterion extends ManagedElement implements IRuleFacade {

	/**
	 * Raw rule: a type name, or a path (type followed by relations) to the merged elements
	 */
	public String pathRule;
	/**
	 * Raw ids of the key mappings, comma separated
	 */
	public String mappingString;
	/**
	 * Key mappings in the order of their addition
	 */
	public final Set<PropertyMapping> propertyMappings = new LinkedHashSet<>();
	/**
	 * Whether candidates must also match along the full paths; computed by the data manager
	 */
	public Boolean considerFilters;

	private NavRuleManager ruleMgr;

	public MergeCriterion() {
	}

	public MergeCriterion(ValidationContext ctx) {
		ruleMgr = new NavRuleManager(ctx);
	}

	/**
	 * Sets up the rule from {@link #pathRule}.
	 * @return <code>false</code> if the rule does not lead to a type
	 */
	public boolean initialize(ValidationContext ctx) {
		ruleMgr = new NavRuleManager(ctx);
		ruleMgr.setInitialText(pathRule);
		return !ruleMgr.hasError() && getMergeType() != null;
	}

	/**
	 * Adds the mappings named by {@link #mappingString}.
	 */
	public void initialize(Map<Integer, PropertyMapping> allMappings, ValidationContext ctx) {
		if (ruleMgr == null)
			initialize(ctx);
		if (mappingString != null) {
			for (String id : mappingString.split(",")) {
				PropertyMapping pm = id.isBlank() ? null : allMappings.get(Integer.valueOf(id.trim()));
				if (pm != null)
					addPropertyMapping(pm);
			}
		}
	}

	@Override
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	@Override
	public UndoManager getUndoManager() {
		return null;
	}

	public String getPathRule() {
		return ruleMgr != null ? ruleMgr.getTextForSave() : pathRule;
	}

	public String getMappingString() {
		return propertyMappings.stream().map(pm -> String.valueOf(pm.id)).collect(Collectors.joining(","));
	}

	public TypeDefinition getMergeType() {
		return ruleMgr != null ? ruleMgr.getResultingType() : null;
	}

	public void addPropertyMapping(PropertyMapping pm) {
		propertyMappings.add(pm);
		pm.mergeCriteria.add(this);
	}

	/**
	 * @return <code>false</code> if no key mapping is left
	 */
	public boolean remove(PropertyMapping pm) {
		propertyMappings.remove(pm);
		pm.mergeCriteria.remove(this);
		return !propertyMappings.isEmpty();
	}

	/**
	 * A rule that navigates from a type to related elements only applies to elements reached
	 * along that path.
	 */
	public boolean isPathMatchingRequired() {
		IOperand path = getPath();
		return path != null && path.getNextSegment() != null;
	}

	/**
	 * @return <code>true</code> if the wrapper's element is reached from its root along the rule's
	 *         relations (always for a plain type rule)
	 */
	public boolean matches(ImportElementWrapper wrapper) {
		if (!isPathMatchingRequired())
			return true;
		List<PropertyDefinition> rulePds = new ArrayList<>();
		for (IOperand segment = getPath().getNextSegment(); segment != null; segment = segment.getNextSegment())
			if (segment.getSegmentPropDef() != null)
				rulePds.add(segment.getSegmentPropDef());
		List<PropertyDefinition> wrapperPds = new ArrayList<>();
		ImportElementWrapper root = wrapper;
		for (; root.parent != null; root = root.parent)
			if (root.getOperand().getSegmentPropDef() != null)
				wrapperPds.add(0, root.getOperand().getSegmentPropDef());
		return root.segment.getType() == getPath().getSegmentType() && rulePds.equals(wrapperPds);
	}
}
