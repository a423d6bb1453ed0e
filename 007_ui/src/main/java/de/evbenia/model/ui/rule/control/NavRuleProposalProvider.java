/*
 * Builds autocomplete proposals for a navigation-rule text editor from the rule partition at the
 * caret and the kind of token it holds. Listeners on the manager's base type and text and on the
 * controller's offset call calculateProposals, which clears the tree root and lists shared with
 * the controller and then picks collector methods by token kind. Those collectors fill three
 * working lists: proposalFilterBase (prefix-filterable entries), otherStaticTokens (punctuation
 * and operators) and otherDynamicTokens (variables and functions). The partition and offset come
 * from the package-visible fields current and caret, which this class reads but never assigns.
 * filter narrows the results by typed keys or by the text inside a string literal, and dispose
 * detaches the listeners.
 */
package de.evbenia.model.ui.rule.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.scene.control.TreeItem;

public class NavRuleProposalProvider {

	/**
	 * Supplies the shared UI collections, the manager, the validation context and caret helpers
	 * such as isPos0 and getNextPartition.
	 */
	private NavRuleController controller;

	/**
	 * Tree root shared with the controller; every recalculation clears it and appends section
	 * nodes to it.
	 */
	private final TreeItem<NavRuleProposal> proposalRoot;

	/**
	 * Flat proposal list shared with the controller; text values and categories go here directly,
	 * and filter0 rewrites it with prefix matches.
	 */
	private final TransactionalList<NavRuleProposal> proposalList;

	/**
	 * Token strip shared with the controller; calculateProposals refills it inside a transaction
	 * that is committed later on the FX thread.
	 */
	private final TransactionalList<NavRuleProposal> otherTokens;

	private NavRuleManager mgr;

	private ValidationContext ctx;

	/**
	 * Every proposal a typed prefix may match against; rebuilt from scratch on each calculation.
	 */
	private final List<NavRuleProposal> proposalFilterBase = new ArrayList<>();

	/**
	 * Punctuation and operator tokens; filter0 keeps all of them whatever the prefix.
	 */
	private final List<NavRuleProposal> otherStaticTokens = new ArrayList<>();

	/**
	 * Variables and functions; unlike static tokens these are dropped by filter0 when their label
	 * lacks the prefix.
	 */
	private final List<NavRuleProposal> otherDynamicTokens = new ArrayList<>();


	/** used for the property collection*/
	private TypeDefinition td;

	/**
	 * Keys typed since the caret last moved, used as a case-insensitive label prefix by filter.
	 */
	private String cachedKeys = "";

	/**
	 * Partition at the caret; null makes calculateProposals list all types reachable from the base
	 * type.
	 */
	RulePartition current;

	/**
	 * Caret offset within current.text; 0 means before its first character.
	 */
	int caret;

	/**
	 * Set only by collectCategories so that showTree keeps the tree hidden while categories must
	 * be picked from the flat list; reset at the start of each calculation.
	 */
	private boolean requireProposalList;

	/**
	 * Copies the controller's references once, so later reassignment of those controller fields is
	 * not seen here; listeners attach at once, so the instance stays live until dispose is called.
	 */
	public NavRuleProposalProvider(NavRuleController controller) {
		this.controller = controller;
		this.proposalRoot = controller.proposalRoot;
		this.proposalList = controller.proposalList;
		this.otherTokens = controller.otherTokens;
		this.mgr = controller.mgr;
		this.ctx = controller.ctx;
		addChangeListeners();
	}

	private void showTree(boolean value) {
		// The tree is shown only when requested and no flat list is required.
		controller.showTree.set(value && !requireProposalList);
	}

	/***
	 * Adds a String (usually a character) to the cached text.
	 * This text is filtered for and can be removed during filtering.
	 *
	 * @param key to add
	 */
	void addCachedKey(String key) {
		this.cachedKeys += key;
	}

	/***
	 * Call when the caret changed its position.
	 */
	void resetCachedKey() {
		this.cachedKeys = "";
	}

	/***
	 *
	 * @return <code>true</code> if the key could be successfully removed.
	 */
	boolean removeCachedKey() {
		if(!cachedKeys.isEmpty()) {
			// Drops the last typed key, e.g. "ab" becomes "a".
			cachedKeys = cachedKeys.substring(0,cachedKeys.length()-1);
			return true;
		} else
			return false;
	}


	/**
	 * True only for a TEXT partition with the caret strictly between its start and end; e.g. for
	 * the four-character text "ab" with quotes, caret 2 is inside, while caret 0 (before the
	 * opening quote) and caret 4 (after the closing quote) are not.
	 */
	private boolean isInsideText() {
		if(caret == 0 || current == null || current.token != Tokens.TEXT
				|| caret == current.text.length())
			return false;
		else
			return true;
	}

	private boolean isLastPosition() {
		// The assertion runs only with assertions enabled; otherwise a null partition fails on the
		// next line.
		assert current != null;
		if(current.text.length() == caret)
			return true;
		else
			return false;
	}


	/**
	 * One shared listener instance so dispose can remove the exact object that was added.
	 */
	private final InvalidationListener changeListener = observable ->
			calculateProposals();

	private void addChangeListeners() {
		mgr.baseTd.addListener(changeListener);
		controller.offset.addListener(changeListener);
		mgr.text.addListener(changeListener);
	}

	private boolean isAllowed(Functions fkt) {
		if(fkt == Functions.FILTER
				|| fkt == Functions.CONDITION
				|| fkt == Functions.INPUT) {
			// Filter, condition and input functions are offered only under a regular license; all
			// others always pass.
			return AccessControlObservables.isRegularLicense();
		} else
			return true;
	}

	void dispose() {
		// Mirrors addChangeListeners; without this call the provider keeps recalculating and stays
		// reachable from the observables.
		mgr.baseTd.removeListener(changeListener);
		controller.offset.removeListener(changeListener);
		mgr.text.removeListener(changeListener);
	}

	private void calculateProposals() {

		// Everything is cleared before collecting, so proposals from the previous caret position
		// never mix with new ones.
		proposalRoot.getChildren().clear();
		proposalList.clear();
		// The transaction starts before the clear so the clear and the later addAll reach
		// observers as one change on commit.
		otherTokens.startTransaction();
		otherTokens.clear();

		proposalFilterBase.clear();
		otherStaticTokens.clear();
		otherDynamicTokens.clear();
		requireProposalList = false;

		// Default type context; branches below may replace it with the type of a segment.
		td = mgr.getBaseType();

		// ----------------------------------------------------------------

		if(current == null) {

			collectAllTypesWithProperties();
			showTree(true);

		} else if (controller.isPos0()) {

			td = mgr.getBaseType();

			if(td == null) {
				collectTypes();
				collectVariables();
				collectTypeFunctions();
			} else {
				collectPropertiesAndRelations();
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				collectVariables();
				collectFunctions();
			}
			showTree(true);

			// -----------------------------------------------------------------

		} else if (current.token == Tokens.NAME) {

			// A NAME without resolved data yields no proposals and leaves tree visibility
			// unchanged.
			if(current.data != null) {
				// In the middle of a name, members of the type navigated from are offered; at its
				// end, the segment's own type drives filters, comparisons and operators.
				if(!isLastPosition()) {
					// used for property navigation
					TypeDefinition td1 = current.data.getBaseType();
					if(td1!=null)
						td = td1;
					collectPropertiesAndRelations();
				} else {
					// used for attribute filter prop
					TypeDefinition td1 = current.data.getSegmentType();
					if(td1!=null)
						td = td1;
					collectPropertiesAndRelations();
					otherStaticTokens.add(new NavRuleProposal(Tokens.FILTER_OPEN,"[ ]"));
					collectComma();
					otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
					collectEquations();
					collectOperators();
					if(td instanceof INumericTypeDefinition)
						otherStaticTokens.add(new NavRuleProposal(Tokens.RANGE));

					collectFunctions();
				}
				showTree(true);
			}

			// -----------------------------------------------------------------

		} else {

			// When the partition refines an earlier navigation segment, that segment's type
			// becomes the context, e.g. for a filter value.
			if(current.proposalBase != null && current.proposalBase.data != null) {
				// used for attribute filter value
				TypeDefinition td1 = current.proposalBase.data.getSegmentType();
				if(td1!=null)
					td = td1;
			}

			if(current.token == Tokens.FUNCTION) {
				// A filter function argument takes a category from the flat list; any other
				// function argument accepts a general operand.
				if(current.data instanceof IFilterFunction) {
					collectCategories();
				} else {
					collectPropertiesAndRelations();
					otherStaticTokens.add(new NavRuleProposal(Tokens.TEXT,"\" \""));
					otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
					otherStaticTokens.add(new NavRuleProposal(Tokens.NOT));
					collectVariables();
					collectFunctions();
					showTree(true);
				}
			} else if (current.token == Tokens.TEXT) {
				if(isInsideText()) {
					collectTextProposals();
					// OR is offered when the caret sits just before the closing quote and the
					// preceding character is not already '|'; e.g. text "a" with quotes, caret 2:
					// charAt(1) is 'a', so OR is added.
					if(caret == current.text.length()-1 && current.text.charAt(caret-1) != '|')
						otherStaticTokens.add(new NavRuleProposal(Tokens.OR));
				} else {
					otherStaticTokens.add(new NavRuleProposal(Tokens.TEXT, "\" \""));
					collectComma();
					collectEquations();
					otherStaticTokens.add(new NavRuleProposal(Tokens.PLUS));
					collectFunctions();
				}

			} else if (current.token == Tokens.NUMBER) {
				// Assumes NUMBER partitions always carry data; a null data here throws.
				td = current.data.getSegmentType();
				collectEquations();
				collectOperators();
				otherStaticTokens.add(new NavRuleProposal(Tokens.RANGE));

			} else if (current.token == Tokens.DECIMAL || current.token == Tokens.TRUE
					|| current.token == Tokens.FALSE) {
				td = current.data.getSegmentType();
				collectEquations();
				collectOperators();

			} else if (current.token == Tokens.DOT) {
				collectPropertiesAndRelations();
				collectFunctions();
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));

			} else if (current.token == Tokens.BRACKET_OPEN) {
				collectPropertiesAndRelations();
				otherStaticTokens.add(new NavRuleProposal(Tokens.TEXT,"\" \""));
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				otherStaticTokens.add(new NavRuleProposal(Tokens.NOT));
				collectVariables();
				collectFunctions();

			} else if (current.token == Tokens.BRACKET_CLOSE) {
				collectPropertiesAndRelations();
				collectComma();
				otherStaticTokens.add(new NavRuleProposal(Tokens.FILTER_OPEN,"[ ]"));
				collectEquations();
				collectOperators();
				if(td instanceof INumericTypeDefinition)
					otherStaticTokens.add(new NavRuleProposal(Tokens.RANGE));
				collectFunctions();
				showTree(true);

			} else if (current.token == Tokens.FILTER_OPEN) {
				collectPropertiesAndRelations();
				otherStaticTokens.add(new NavRuleProposal(Tokens.TEXT,"\" \""));
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				otherStaticTokens.add(new NavRuleProposal(Tokens.NOT));
				otherStaticTokens.add(new NavRuleProposal(Tokens.RANGE));
				collectVariables();
				collectFunctions();

			} else if (current.token == Tokens.FILTER_CLOSE) {
				collectPropertiesAndRelations();
				collectComma();
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				collectEquations();
				collectOperators();
				if(td instanceof INumericTypeDefinition)
					otherStaticTokens.add(new NavRuleProposal(Tokens.RANGE));
				collectFunctions();
				showTree(true);

			} else if (Tokens.allOperators.contains(current.token)) {
				collectPropertiesAndRelations();
				otherStaticTokens.add(new NavRuleProposal(Tokens.TEXT,"\" \""));
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				otherStaticTokens.add(new NavRuleProposal(Tokens.NOT));
				collectVariables();
				collectFunctions();

			} else if (Tokens.equations.contains(current.token)) {
				collectPropertiesAndRelations();
				otherStaticTokens.add(new NavRuleProposal(Tokens.TEXT,"\" \""));
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				otherStaticTokens.add(new NavRuleProposal(Tokens.NOT));
				collectVariables();
				collectFunctions();

			} else if (current.token == Tokens.NOT) {
				collectPropertiesAndRelations();
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				collectVariables();
				collectFunctions();

			} else if (current.token == Tokens.RANGE) {
				collectPropertiesAndRelations();
				collectVariables();
				collectFunctions();

			} else if (current.token == Tokens.COMMA) {
				collectPropertiesAndRelations();
				otherStaticTokens.add(new NavRuleProposal(Tokens.TEXT,"\" \""));
				otherStaticTokens.add(new NavRuleProposal(Tokens.BRACKET_OPEN,"( )"));
				otherStaticTokens.add(new NavRuleProposal(Tokens.NOT));
				collectVariables();
				collectFunctions();

			}
		}

		// Static tokens come first, so punctuation and operators precede variables and functions
		// in the strip.
		otherTokens.addAll(otherStaticTokens);
		otherTokens.addAll(otherDynamicTokens);

		// The commit is deferred to the FX thread, so observers see the refilled strip only after
		// this method returns.
		FXRunner.runLater(() -> otherTokens.commitTransaction());
	}

	/**
	 * Lists readable metamodel types under a "Types" section; each is registered for filtering
	 * while mapped, before sorting, and the section is added only when not empty.
	 */
	private void collectTypes() {
		TreeItem<NavRuleProposal> root = new TreeItem<>(new NavRuleProposal.Section("Types"));
		root.getChildren().setAll(ctx.getMmm().getMetaModel().types.stream()
				.filter(td -> td.getProtector() == null || td.getProtector().isReadEnabled())
				.map(td -> {
					NavRuleProposal proposal = new NavRuleProposal(td, td.getName());
					proposalFilterBase.add(proposal);
					return proposal;
				})
				.sorted().map(p -> new TreeItem<>(p))
				.collect(Collectors.toList()));
		if(! root.getChildren().isEmpty()) {
			root.setExpanded(true);
			proposalRoot.getChildren().add(root);
		}
	}

	/**
	 * Variables are de-duplicated by name; the first with a given name wins, then results are
	 * sorted.
	 */
	private void collectVariables() {
		Set<String> names = new HashSet<>();
		otherDynamicTokens.addAll(ctx.getAllVariables().stream()
				.filter(var -> names.add(var.getName()))
				.map(var -> new NavRuleProposal(var))
				.sorted().collect(Collectors.toList()));
	}

	/**
	 * Does nothing for a null or base type; readable properties are split into base-typed values
	 * and relations to other types.
	 */
	private void collectPropertiesAndRelations() {
		List<NavRuleProposal> relations = new ArrayList<>();
		List<NavRuleProposal> baseProps = new ArrayList<>();

		if(td != null && !td.isBaseType()) {
			for(PropertyDefinition pd : td.propDefs) {
				if(pd.getProtector() != null && !pd.getProtector().isReadEnabled())
					continue;
				if(pd.getType().isBaseType())
					baseProps.add(new NavRuleProposal(pd,""));
				else
					relations.add(new NavRuleProposal(pd,""));
			}
			proposalFilterBase.addAll(relations);
			proposalFilterBase.addAll(baseProps);

			TreeItem<NavRuleProposal> rels = new TreeItem<>(new NavRuleProposal.Section("Relations"));
			rels.getChildren().setAll(relations.stream()
					.sorted().map(p -> new TreeItem<>(p))
					.collect(Collectors.toList()));

			TreeItem<NavRuleProposal> props = new TreeItem<>(new NavRuleProposal.Section("Properties"));
			props.getChildren().setAll(baseProps.stream()
					.sorted().map(p -> new TreeItem<>(p))
					.collect(Collectors.toList()));

			// without a base type relations come first, otherwise properties
			if(mgr.getBaseType() == null) {
				if(! rels.getChildren().isEmpty()) {
					rels.setExpanded(true);
					proposalRoot.getChildren().add(rels);
				}
				if(! props.getChildren().isEmpty()) {
					props.setExpanded(true);
					proposalRoot.getChildren().add(props);
				}
			} else {
				if(! props.getChildren().isEmpty()) {
					props.setExpanded(true);
					proposalRoot.getChildren().add(props);
				}
				if(! rels.getChildren().isEmpty()) {
					rels.setExpanded(true);
					proposalRoot.getChildren().add(rels);
				}
			}

			collectMoreRelations();
		}
	}

	/**
	 * Offers base-typed properties of every type reachable through relations, labelled with their
	 * navigation path.
	 */
	private void collectMoreRelations() {
		// collect all simple properties of related types
		TreeItem<NavRuleProposal> more = new TreeItem<>(new NavRuleProposal.Section("Related properties"));
		List<NavRuleProposal> moreProps = new ArrayList<>();
		ListSortedMap<TypeDefinition,String> collected = new ListSortedMap<>();
		// The current type is seeded so recursion never re-enters it, then removed so its own
		// properties are not listed twice.
		collected.put(td,"");
		collectRelatedPaths(td,"",collected);
		collected.remove(td);
		for(TypeDefinition td1 : collected.keyList()) {
			String path = collected.get(td1);
			for(PropertyDefinition pd : td1.propDefs) {
				if(pd.getType().isBaseType() && (pd.getProtector() == null || pd.getProtector().isReadEnabled())) {
					moreProps.add(new NavRuleProposal(pd, path));
				}
			}
		}
		if(! moreProps.isEmpty()) {
			more.getChildren().setAll(moreProps.stream().map(p -> {
				proposalFilterBase.add(p);
				return new TreeItem<>(p);
			}).collect(Collectors.toList()));
			proposalRoot.getChildren().add(more);
			more.setExpanded(true);
		}
	}

	/**
	 * Lists each type reachable from the base type, the base type itself with an empty path, with
	 * its readable simple properties; without a base type falls back to plain type names.
	 */
	private void collectAllTypesWithProperties() {
		ListSortedMap<TypeDefinition,String> collected = new ListSortedMap<>();
		if(td != null) {
			collected.put(td,"");
			collectRelatedPaths(td,"", collected);
			for(TypeDefinition td1 : collected.keyList()) {
				String path = collected.get(td1);
				TreeItem<NavRuleProposal> typeSection = new TreeItem<>(new NavRuleProposal.Section(td1,path));
				for(PropertyDefinition pd : td1.getSimpleProperties()) {
					if(pd.getProtector() == null || pd.getProtector().isReadEnabled())
						typeSection.getChildren().add(new TreeItem<>(new NavRuleProposal(pd,path)));
				}
				typeSection.setExpanded(true);
				proposalRoot.getChildren().add(typeSection);
			}
		} else
			collectTypes();
	}

	/**
	 * Depth-first walk recording the first path found to each non-base type; the containsKey check
	 * stops cycles, e.g. A.b to B and B.c to C gives B "b." and C "b.c.".
	 */
	private void collectRelatedPaths(TypeDefinition td, String path,
									 Map<TypeDefinition,String> container) {
		if(td == null || td.isBaseType())
			return;
		for(PropertyDefinition pd : td.propDefs) {
			TypeDefinition td1 = pd.getType();
			if(!td1.isBaseType() && (!container.containsKey(td1))
					&& (pd.getProtector() == null || pd.getProtector().isReadEnabled())) {
				String path1 = path + pd.getName() + ".";
				container.put(td1,path1);
				collectRelatedPaths(td1,path1,container);
			}
		}
	}

	/**
	 * Fixed set of four functions that can start a rule without a base type.
	 */
	private void collectTypeFunctions() {
		Functions[] functions = {
				Functions.ALL_ELEMENTS,
				Functions.ASCENDING,
				Functions.DESCENDING,
				Functions.SINGLE
		};
		otherDynamicTokens.addAll(Arrays.asList(functions).stream()
				.map(function -> new NavRuleProposal(function))
				.collect(Collectors.toList()));
	}

	/**
	 * Offers every licensed function except the one whose text the caret is already on.
	 */
	private void collectFunctions() {
		assert current != null;
		for(Functions fkt : Functions.values()) {
			if(! (current.token == Tokens.FUNCTION && current.text.equals(fkt.getPartitionText())))
				if(isAllowed(fkt))
					otherDynamicTokens.add(new NavRuleProposal(fkt));
		}
	}

	private void collectCategories() {
		// Categories are cast to FilterCategory, so getCategoryNames must return only such
		// objects; the reverse loop order is undone by the sort below.
		Object[] cats = ctx.getPFilterMgr().getCategoryNames();
		for(int i=cats.length-1; i>=0; i--) {
			FilterCategory cat = (FilterCategory) cats[i];
			proposalFilterBase.add(new NavRuleProposal(cat));
		}
		Collections.sort(proposalFilterBase);
		proposalList.setAll(proposalFilterBase);
		requireProposalList = true;
		showTree(false);
	}

	/**
	 * String comparisons apply to text literals and string segments; everything else gets the
	 * numeric comparison set.
	 */
	private void collectEquations() {
		assert current != null;
		boolean isString = (current.token == Tokens.TEXT)
				|| (current.data != null
				&& current.data.getSegmentType() instanceof StringTypeDefinition);
		List<Tokens> tokens = isString ? Tokens.equations : Tokens.numericEquations;
		for(Tokens token : tokens)
			otherStaticTokens.add(new NavRuleProposal(token));
	}

	/**
	 * Boolean types get only boolean operators; numeric types get PLUS plus numeric operators; any
	 * other type gets only PLUS.
	 */
	private void collectOperators() {
		List<Tokens> tokens = null;
		if(td instanceof BooleanTypeDefinition)
			tokens = Tokens.booleanOperators;
		else {
			if(td instanceof INumericTypeDefinition)
				tokens = Tokens.numericOperators;
			otherStaticTokens.add(new NavRuleProposal(Tokens.PLUS));
		}
		if(tokens != null) {
			for(Tokens token : tokens)
				otherStaticTokens.add(new NavRuleProposal(token));
		}
	}

	/**
	 * Lists the stored values of the property a preceding navigation leads to; base-typed values
	 * become formatted labels, others the element itself.
	 */
	private void collectTextProposals() {
		assert current != null;
		if(current.proposalBase != null
				&& current.proposalBase.data instanceof NavigationSegment) {
			NavigationSegment ns = (NavigationSegment) current.proposalBase.data;
			PropertyDefinition pd = ns.getResultingPropDef();
			if(pd == null) {
				return;
			}
			List<IElement> sorted = new ArrayList<>(Evaluator.getAllValues(pd,ctx));
			try {
				// If a null breaks comparison, the list keeps whatever order it has when the
				// exception is thrown.
				Collections.sort(sorted);
			} catch (NullPointerException ex) {
				// null values stay unsorted
			}

			for(IElement value : sorted) {
				if(value != null) {
					NavRuleProposal proposal;
					if(pd.getType().isBaseType()) {
						String label = FormatterFactory.getFormatter(pd).format(value);
						proposal = new NavRuleProposal(label);
					} else {
						proposal = new NavRuleProposal(value);
					}
					proposalFilterBase.add(proposal);
					proposalList.add(proposal);
				}
			}

			showTree(false);
		}
	}

	/**
	 * A comma is offered only inside parentheses and only when the next partition is not already a
	 * comma.
	 */
	private void collectComma() {

		if(controller.getMostInnerBracket() == Tokens.BRACKET_OPEN) {
			RulePartition next = controller.getNextPartition(current);
			if(! (next != null && next.token == Tokens.COMMA))
				otherStaticTokens.add(new NavRuleProposal(Tokens.COMMA));
		}

	}

	/**
	 * Inside a string literal the text from after the opening quote to the caret is the filter,
	 * e.g. text "Ber with caret 4 gives "ber"; otherwise the typed keys are used.
	 */
	void filter() {
		proposalList.startTransaction();
		try {
			if(isInsideText()) {
				filter0(current.text.substring(1,caret).toLowerCase());
			} else if(! cachedKeys.isEmpty()) {
				filter0(cachedKeys);
				// A prefix with no matches is discarded, so the next key starts a new prefix.
				if(proposalList.isEmpty())
					cachedKeys = "";
			} else {
				proposalList.clear();
			}
		} finally {
			// Committed in finally so the list never stays stuck in an open transaction.
			proposalList.commitTransaction();
		}
		// The tree reappears whenever no flat proposal matches.
		showTree(proposalList.isEmpty());
	}

	private void filter0(String filter) {
		// An empty filter leaves both lists as they were.
		if(!filter.isEmpty()) {

			filter = filter.toLowerCase();

			List<NavRuleProposal> list = new LinkedList<>();

			for (NavRuleProposal proposal : proposalFilterBase) {
				if(proposal.getLabel().toLowerCase().startsWith(filter))
					list.add(proposal);
			}
			proposalList.setAll(list);

			list = new LinkedList<NavRuleProposal>(otherStaticTokens);
			for(NavRuleProposal proposal : otherDynamicTokens) {
				if(proposal.getLabel().toLowerCase().startsWith(filter))
					list.add(proposal);
			}
			otherTokens.setAll(list);
		}
	}

}
