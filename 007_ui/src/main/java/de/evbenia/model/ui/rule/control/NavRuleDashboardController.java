package de.evbenia.model.ui.rule.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.Prioritizer;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

/**
 * Controller facade for the navigation rule dashboard.
 */
public class NavRuleDashboardController {

	/** The manager from the rule editor. */
	NavRuleManager mgr;
	
	/** The current validation context. */
	ValidationContext ctx;

	
	// Main text area connection
	private Consumer<String> pureTextConsumer;
	/**
	 * Consumers must be set before their listener is added; each bind method assigns first.
	 */
	private InvalidationListener pureTextRefresher = o -> pureTextConsumer.accept(mgr.getText());
	
	// Main chain tree connection
	private Consumer<List<RulePartition>> partitionConsumer;
	private InvalidationListener partitionRefresher = o -> partitionConsumer.accept(mgr.getPartitions());

	private Consumer<RuleChain> rootChainConsumer;
	private ChangeListener<RuleChain> rootOperationRefresher = (observable, oldValue, newValue) -> rootChainConsumer.accept(newValue);

	
	// Proposal delegate
	private NavRuleDashboardProposalProvider provider;

	/**
	 * Name of current base type if it can be determined. Empty otherwise.
	 */
	public final StringProperty proposalBaseTypeName = new SimpleStringProperty();

	/** List from which relations from the selected are added by a user. */
	public final TransactionalList<NavRuleProposal> typeRelsProposalList = new TransactionalList<>();
	
	/** List from which properties of the selected relations are added by the user. */
	public final TransactionalList<NavRuleProposal> propertiesProposalList = new TransactionalList<>();
	
	/** The currently selected rule chain. */
	public final ObjectProperty<RuleChain> selected = new SimpleObjectProperty<>();
	
	/** Connector to the renderer of the chain tree. */
	private Consumer<Void> connector;
	
	
	/**
	 * Constructor.
	 * 
	 * @param mgr The manager used by the editor
	 */
	public NavRuleDashboardController(NavRuleManager mgr) {
		
		assert mgr != null : "NavRuleDashBoardController needs a manager";
		
		this.ctx = mgr.getContext();
		this.mgr = mgr;
		
		provider = new NavRuleDashboardProposalProvider(this);
		// A null base type shows as an empty name; the update goes through FXRunner.
		provider.baseType.addListener((ChangeListener<TypeDefinition>) (observable, oldValue, newValue) -> {
			FXRunner.run(() -> proposalBaseTypeName.set(newValue!=null?newValue.getName():""));
		});
	}

	
	/**
	 * Binds an external consumer to get notified upon changes of the text.
	 * 
	 * @param consumer The consumer object to be called
	 */
	public void bindPureText(Consumer<String> consumer) {
		pureTextConsumer = consumer;
		BindUtils.addAndRunListener(mgr.text, pureTextRefresher);
	}
	
	/**
	 * Binds an external consumer to get notified upon changes of the partitions.
	 * 
	 * @param consumer The consumer object to be called
	 */
	public void bindPartitions(Consumer<List<RulePartition>> consumer) {

		partitionConsumer = consumer;
		BindUtils.addAndRunListener(mgr.getPartitions(), partitionRefresher);	
	}
	
	/**
	 * Binds an external consumer to get notified upon changes of the root chain/operation.
	 * 
	 * @param consumer The consumer object to be called
	 */
	public void bindRootOperation(Consumer<RuleChain> consumer) {

		rootChainConsumer = consumer;
		BindUtils.addAndRunListener(mgr.getRuleChainProperty(), rootOperationRefresher);	
	}
	
	/**
	 * Binds the filter text property.
	 * 
	 * @param filterText The filter text property to be used
	 */
	public void bindProposalFilterText(StringProperty filterText) {
		provider.filterTextProperty.bind(filterText);
	}
	
	
	/**
	 * Provides a reference of the text property.
	 * 
	 * @return The property
	 */
	public StringProperty getTextProperty() {
		return mgr.text;
	}
	
	
	/**
	 * Provides the currently selected rule chain/operation.
	 * 
	 * @return The currently selected element
	 */
	public RuleChain getSelected() {
		return selected.get();
	}
	
	/**
	 * Set the currently selected rule chain/operation.
	 * 
	 * @param selected The selected rule chain
	 * @param connector A connector to the renderer of the rule chain tree.
	 */
	public void setSelected(RuleChain selected, Consumer<Void> connector) {
		this.connector = connector;
		this.selected.set(selected);
	}
	
	/**
	 * Method used to create a chain whose top level element may be a new
	 * property within a grouped rule. The completion results in a modified text
	 * according to the grouping. The proposal list will be updated accordingly.
	 * 
	 * @param parent The element in the rule chain at which the rule chain must be appended.
	 * @param baseType The basic type of the (sub) expression
	 * @return A fresh rule chain 
	 */
	public RuleChain getNewSegmentChain(RuleElement parent, TypeDefinition baseType) {
		
		RuleElement el = null;

		// A parent without partition and without a name is reused as the placeholder. Otherwise a
		// fresh "<new>" element is hung below the parent.
		if (parent!=null && parent.partition==null && (parent.name==null||parent.name.isEmpty())) {
			el=parent;
			el.name="<new>";
		}
		else {
			el = new RuleElement(null, "<new>", null);
			el.parent=parent;
		}

		// SINGLE_ITEM matters: processPropertyProposal acts only on chains whose operation has
		// this priority.
		RuleOperation op = new RuleOperation(OperationPriorities.SINGLE_ITEM);
		op.entries.add(el);
		op.baseType=baseType;
		RuleChain chain = new RuleChain();
		chain.entries.add(el);
		chain.operation=op;
		
		return chain;
	}


	
	/**
	 * Provides a fresh rule chain from the given element.
	 * 
	 * @param el The element to be included in the chain
	 * @return The chain composed from the provided element
	 */
	public RuleChain getChainFromElement(RuleElement el) {
		
		RuleOperation op = new RuleOperation(OperationPriorities.SINGLE_ITEM);
		op.entries.add(el);
		
		RuleChain chain = new RuleChain();
		chain.entries.add(el);
		chain.operation=op;
		
		return chain;		
	}
	
	/**
	 * Creates a new equation. The resulting text located in the rule editor will be updated.
	 * 
	 * @param chain The chain which must be extended by the operator
	 * @param operator The operator to be added
	 */
	public void createEquation(RuleChain chain, Tokens operator) {
	
		// With no first operator, a new element carrying the operator is appended and the priority
		// trees are rebuilt. Otherwise only the first element's operator is replaced. In both
		// cases the text is regenerated from the tree.
		if (chain.entries.isEmpty() || chain.entries.get(0).operator==null) {
			chain.newElement(null, "", new RuleOperator(operator, null));

			Prioritizer.createPriorityTrees(chain);
		}
		else {
			chain.entries.get(0).operator = new RuleOperator(operator, null);
		}
		
		mgr.updateTextFromTree();
	}
	
	
	/**
	 * Are we in append mode of the rule editor.
	 * @return <code>true</code> if a new text is being added to the rule tree
	 */
	public boolean isInAppendMode() {
		
		RuleChain selected = getSelected();
		
		if (selected!=null && selected.operation.isNew()) {
			return true;
		}

		return false;
	}

	/**
	 * Processes a selected item.
	 * 
	 * @param proposal The item to be transferred to the navigation rule's text
	 */
	public void processPropertyProposal(NavRuleProposal proposal) {
		
		RuleChain selected = getSelected();
		
		// Only single-item chains take proposals; anything else leaves the text unchanged.
		if (selected!=null && selected.operation!=null && selected.operation.priority==OperationPriorities.SINGLE_ITEM) {
		
			// The renderer is notified with null before the text changes.
			if (connector!=null)
				connector.accept(null);

			// Blank text is simply replaced by the proposal text.
			if (mgr.getText().isBlank())
				mgr.setText(proposal.text);
			else {
				RuleElement element = selected.entries.get(0);
				
				// Elements tied to non-NAME partitions are left untouched.
				if (element.partition==null || element.partition.token==Tokens.NAME) {
				
					// PREVENT FROM INSERTING INSIDE OPERATORS ...
					element.name=proposal.text;
					
					mgr.updateTextFromTree();
				}
			}
		}
	}
	

}
