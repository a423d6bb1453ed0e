package de.evbenia.model.ui.rule.control;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

/**
 * Extracts all relevant information from the nav field input to propose possible follow-up
 * elements, i.e. types and attributes. The filter text is used to reduce the list of
 * suggestions.
 */
public class NavRuleDashboardProposalProvider {

	/** Corresponding controller. */
	private NavRuleDashboardController controller;

	/** Rule manager in charge. */
	private NavRuleManager mgr;

	/** Validation context for parsing. */
	private ValidationContext ctx;

	/**
	 * Type in current focus, can be a base type if no navigation is part of the rule or a
	 * {@link TypeDefinition} this way.
	 */
	public ObjectProperty<TypeDefinition> baseType = new SimpleObjectProperty<>();

	/**
	 * Constructor.
	 */
	public NavRuleDashboardProposalProvider(NavRuleDashboardController controller) {

		// Field initializers run before the constructor body, so filterListener is already
		// assigned when it is registered here.
		filterTextProperty.addListener(filterListener);
		this.controller = controller;
		mgr = controller.mgr;
		ctx = controller.ctx;

		addChangeListeners();
	}

	/**
	 * Runs recalculation. Runs only in collective mode and after a delay to reduce computational
	 * effort.
	 */
	private Runnable proposalCalculator = () -> calculateProposals();

	/**
	 * React on change of rules or current rule element.
	 */
	private final InvalidationListener changeListener = o -> {
		// Changes arriving within 100 ms are collapsed into a single recalculation instead of one
		// per event.
		ExecutionEngine.runCollectively(100, proposalCalculator);
	};

	/** Add {@link #changeListener} to all fields/properties that need to be observed. */
	private void addChangeListeners() {
		mgr.baseTd.addListener(changeListener);
		controller.selected.addListener(changeListener);
		mgr.text.addListener(changeListener);
	}

	/** Disposal method. */
	void dispose() {
		mgr.baseTd.removeListener(changeListener);
		mgr.text.removeListener(changeListener);
	}

	/**
	 * @return type on which a property or relation proposal should be found
	 */
	public TypeDefinition getBaseType() {
		return baseType.get();
	}

	/**
	 * @param td type on which a property or relation proposal should be found
	 */
	public void setBaseType(TypeDefinition td) {
		baseType.set(td);
	}

	/** Coordinates the proposal calculation. */
	private synchronized void calculateProposals() {

		TypeDefinition td = mgr.getBaseType();
		RuleChain chain = controller.getSelected();
		RuleOperation operation = chain != null ? chain.operation : null;

		// A missing selection or a missing operation clears both lists.
		if (operation == null) {
			clearProposals();
			return;
		}

		// Only single-item operations get proposals; for any other priority both lists keep their
		// previous contents.
		if (operation.priority == OperationPriorities.SINGLE_ITEM) {

			// Assumes a single-item operation always holds at least one entry.
			RuleElement element = (RuleElement) operation.entries.get(0);

			// Focus changed to property.
			if (element.partition == null || element.partition.token == Tokens.NAME) {

				// An element with an error is handled as if it had not been analyzed.
				IOperand analyzed = element.hasError() ? null : element.getAnalyzed();
				TypeDefinition td1 = null;

				if (analyzed != null && !analyzed.isTypeSegment()) {
					// If there is an Operand and that is not of TypeDefinition it is a base type.
					td1 = analyzed.getBaseType();

				} else if (element.parent != null) {

					// Properties can only come from a definition of a Type.
					IOperand pAnalysed =
							element.parent.hasError() ? null : element.parent.getAnalyzed();
					// The parent exists but has an error or no analysis, so no type can be derived
					// and the proposals are cleared.
					if (pAnalysed == null) {
						clearProposals();
						return;
					}
					td1 = pAnalysed.getSegmentType();

				} else {
					// Typically on first element, when no Type was selected yet.
					td1 = operation.baseType;
				}

				// When no type could be derived, the manager's base type is kept as the fallback.
				if (td1 != null) {
					td = td1;
				}
				setBaseType(td);

				// Without any type only types are proposed. Otherwise the type's members are
				// proposed, leaving out the focused element's own name.
				if (td == null) {
					collectTypes();
				} else {
					collectPropertiesAndRelations(element.name);
				}
			}
		}
	}

	/**
	 * Remove all proposals for operations not suitable for proposals.
	 */
	private void clearProposals() {
		FXRunner.run(() -> {
			controller.typeRelsProposalList.clear();
			controller.propertiesProposalList.clear();
		});
	}

	/** Add all available Types as a proposal, for a new yet empty rule. */
	private void collectTypes() {

		// Types whose protector denies reading are left out; the rest are sorted by
		// NavRuleProposal's natural order.
		List<NavRuleProposal> types = ctx.getMmm().getMetaModel().types.stream()
				.filter(td -> td.getProtector() == null || td.getProtector().isReadEnabled())
				.map(td -> new NavRuleProposal(td, td.getName())).sorted()
				.collect(Collectors.toList());

		FXRunner.run(() -> {
			controller.typeRelsProposalList.setAll(types);
			controller.propertiesProposalList.clear();
		});
	}

	/**
	 * Add all properties from a given model entity, should only be applied within a nav rule.
	 * 
	 * @param exclude property to exclude, is already focused element
	 */
	private void collectPropertiesAndRelations(String exclude) {

		// A null result (no type, or a base type) and an empty result both clear the relation
		// list.
		List<NavRuleProposal> relations = collectRelations(exclude);
		FXRunner.run(() -> {
			if (relations != null && !relations.isEmpty())
				controller.typeRelsProposalList.setAll(relations);
			else
				controller.typeRelsProposalList.clear();
		});

		List<NavRuleProposal> proposals = collectProperties(exclude);
		FXRunner.run(() -> {
			if (proposals != null && !proposals.isEmpty())
				controller.propertiesProposalList.setAll(proposals);
			else
				controller.propertiesProposalList.clear();
		});
	}

	/**
	 * Extracts all base type properties.
	 * 
	 * @param exclude property to exclude, is already focused element
	 */
	private List<NavRuleProposal> collectProperties(String exclude) {

		List<NavRuleProposal> baseProps = new ArrayList<>();
		TypeDefinition td = getBaseType();

		// Base types have no members to propose, so null is returned.
		if (td != null && !td.isBaseType()) {

			for (PropertyDefinition pd : td.propDefs)
				if (pd.getType().isBaseType() && (pd.getProtector() == null
						|| pd.getProtector().isReadEnabled()) && !pd.getName().equals(exclude))
					baseProps.add(new NavRuleProposal(pd, ""));

			return baseProps.stream().sorted().collect(Collectors.toList());
		}
		return null;
	}

	/**
	 * Extracts all relations/complex properties.
	 * 
	 * @param exclude property to exclude, is already focused element
	 */
	private List<NavRuleProposal> collectRelations(String exclude) {
		List<NavRuleProposal> relations = new ArrayList<>();
		TypeDefinition td = getBaseType();

		if (td != null && !td.isBaseType()) {

			for (PropertyDefinition pd : td.propDefs)
				if (!pd.getType().isBaseType()
						&& (pd.getProtector() == null || pd.getProtector().isReadEnabled())
						&& !pd.getName().equals(exclude))
					relations.add(new NavRuleProposal(pd, ""));

			return relations.stream().sorted().collect(Collectors.toList());
		}
		return null;
	}

	/** Property being bound to nav input field. */
	public final StringProperty filterTextProperty = new SimpleStringProperty("");

	/** Selection of all relations/properties without filters. */
	private List<NavRuleProposal> unfilteredTypeOrRelations;

	/** Selection of all base properties without filters. */
	private List<NavRuleProposal> unfilteredBaseProperties;

	/**
	 * Current filter.
	 */
	private String filterText;

	/**
	 * Applies the currently set {@link #filterText}. Runnable is only executed when the last typing
	 * event occurred at least 300 ms ago.
	 */
	private Runnable filterer = () -> {

		List<NavRuleProposal> list1;
		List<NavRuleProposal> list2;

		// The first non-blank filter snapshots both lists. Later filters always match against that
		// snapshot, so deleting characters widens the results again.
		if (!filterText.isBlank()) {

			if (unfilteredTypeOrRelations == null) {
				unfilteredTypeOrRelations = new ArrayList<>(controller.typeRelsProposalList);
				unfilteredBaseProperties = new ArrayList<>(controller.propertiesProposalList);
			}

			list1 = unfilteredTypeOrRelations.stream()
					.filter(p -> p.getLabel().toLowerCase().startsWith(filterText))
					.collect(Collectors.toList());
			list2 = unfilteredBaseProperties.stream()
					.filter(p -> p.getLabel().toLowerCase().startsWith(filterText))
					.collect(Collectors.toList());

		} else {
			// Without a snapshot the lists were never filtered and stay as they are.
			if (unfilteredTypeOrRelations == null)
				return;
			// A blank filter restores the snapshot and drops it, so the next filter takes a fresh
			// snapshot of the then current lists.
			list1 = unfilteredTypeOrRelations;
			list2 = unfilteredBaseProperties;

			unfilteredTypeOrRelations = null;
			unfilteredBaseProperties = null;
		}

		FXRunner.run(() -> {
			controller.typeRelsProposalList.setAll(list1);
			controller.propertiesProposalList.setAll(list2);
		});

	};

	/** Updates {@link #filterText} on alteration and triggers recalculation. */
	private ChangeListener<String> filterListener = (o, old, filter) -> {
		filterText = filter.toLowerCase();
		// Re-filtering waits until 300 ms have passed without further typing.
		ExecutionEngine.runCollectively(300, filterer);
	};
}
