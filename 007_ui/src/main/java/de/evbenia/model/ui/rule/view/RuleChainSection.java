package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ui.rule.control.NavRuleDashboardController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

/**
 * Represents the type-flow through a {@link RuleChain}.
 *
 * @see NavRuleDashboard
 */
public class RuleChainSection implements NavRuleDashboard.INavRuleSection {

	
	/**
	 * Pane containing this section's GUI elements.
	 */
	private final Pane node;

	/**
	 * The {@link NavRuleDashboard} visualizing this type-flow.
	 */
	private NavRuleDashboard board;

	/**
	 * The corresponding controller.
	 */
	private NavRuleDashboardController controller;

	/**
	 * The {@link RuleChain} Represented by this section of the dashboard.
	 */
	public RuleChain chain;

	
	/**
	 * Panel containing all segments belonging to this chain.
	 */
	@FXML
	private Pane segmentsContainer;

	/**
	 * The position of the selected segment, if 0 the entire chain is considered
	 * selected.
	 */
	public int selectedIndex = 0;

	/** Contents of this typeflow. */
	private List<NavRuleDashboard.INavRuleSection> sections = new ArrayList<>();

	/**
	 * New segment. May created in order to add a continuation of the chain to the
	 * end-point. Otherwise null.
	 */
	private RuleSegmentSection newSegment;

	/**
	 * Method to create segment-connection handlers for the first segment.
	 */
	private Consumer<Void> connector;

	
	/**
	 * Creates a new instance based on the template "segmentChain".
	 *
	 * @param board
	 *            {@link NavRuleDashboard} to be visualized
	 */
	public RuleChainSection(NavRuleDashboard board) {
		this.board = board;
		this.controller = board.controller;
		node = (Pane) FxmlLoadHelper.loadFxml(NavRuleDashboard.templates.get("segmentChain"), this);
	}

	
	/** {@inheritDoc} */
	@Override
	public Pane getNode() {
		return node;
	}

	
	/**
	 * Refresh this type-flow using the new {@link RuleChain} provided.
	 *
	 * <p>The method synchronizes {@link #sections} and {@link #segmentsContainer}
	 * with the elements representing elements available in the chain provided.
	 */
	public void refresh(TypeDefinition baseTd, RuleChain chain) {
		RuleOperation operation = chain != null ? chain.operation : null;
		// Only single-item operations are expected here. A null chain is allowed; it yields no
		// segments, only the trailing new segment.
		assert (operation == null || operation.priority == OperationPriorities.SINGLE_ITEM);
		this.chain = chain;

		List<Node> segments = new ArrayList<>();
		int index = 0;
		RuleChain stepper = chain;
		RuleElement element = null;
		// Walks the chain through each first entry's nextSegment. It stops at a null step, a null
		// first entry, or an element without partition. "element" keeps the last element visited
		// (null if the chain is null) for the new segment below.
		while (stepper != null && (element = stepper.entries.get(0)) != null
				&& element.partition != null) {
			// Only NAME partitions are shown. Each adds a rule segment at an even index and a
			// filter segment at the following odd index. For example, three names fill sections 0
			// to 5 and leave index at 6.
			if (element.partition.token == Tokens.NAME) {
				// Existing sections are reused by position. The casts rely on the rule/filter
				// alternation staying intact.
				NavRuleDashboard.INavRuleSection segment = index < sections.size() ? sections.get(index) : null;
				if (segment == null)
					sections.add(segment = new RuleSegmentSection(index));
				((RuleSegmentSection) segment).setRuleChain(stepper);
				segments.add(segment.getNode());
				index++;

				segment = index < sections.size() ? sections.get(index) : null;
				if (segment == null)
					sections.add(segment = new FilterSegmentSection());
				((FilterSegmentSection) segment).setRuleChains(stepper, element.inFilter);
				segments.add(segment.getNode());
				index++;
			}
			stepper = element.nextSegment;
		}
		// Drops sections beyond the reused ones, so sections matches the current chain length.
		if (index < sections.size()) {
			for (NavRuleDashboard.INavRuleSection section : sections.subList(index, sections.size()))
				if (section instanceof FilterSegmentSection)
					((FilterSegmentSection) section).closeFilter();
			sections.subList(index, sections.size()).clear();
		}

		// The trailing new segment is rebuilt on every refresh and is not kept in sections. Its
		// index equals the number of segments, so a selection of it survives the refresh.
		newSegment = new RuleSegmentSection(index);
		newSegment.setRuleChain(controller.getNewSegmentChain(element, baseTd));
		segments.add(newSegment.node);

		// Replaces all children in one step on the FX runner, in the order collected above.
		FXRunner.run(() -> segmentsContainer.getChildren().setAll(segments));
	}

	
	/**
	 * Returns the current {@link #newSegment} if existing, otherwise null.
	 *
	 * @return see above
	 */
	public RuleSegmentSection getNewSegment() {
		return newSegment;
	}

	
	/**
	 * Represents a single segment within a {@link RuleChain}.
	 */
	private class RuleSegmentSection implements NavRuleDashboard.INavRuleSection {

		/**
		 * Pane containing this section's GUI elements.
		 */
		private final Pane node;

		/**
		 * Label for representing type-names.
		 */
		@FXML
		private Label textLabel;

		/** The {@link RuleChain} represented by this segment. */
		public RuleChain chain;

		/** Index of this segment within the {@link RuleChain}. */
		private int index;

		/**
		 * Default instantiation.
		 *
		 * @param index
		 *            of this segment within the {@link RuleChain}
		 */
		public RuleSegmentSection(int index) {
			this.index = index;
			node = (Pane) FxmlLoadHelper.loadFxml(NavRuleDashboard.templates.get("ruleSegment"), this);
			node.setOnMousePressed(event -> select());
		}

		
		/** {@inheritDoc} */
		@Override
		public Pane getNode() {
			return node;
		}

		
		/**
		 * Method to associate a {@link RuleChain} with this type-flow section.
		 *
		 * @param chain
		 *            a {@link RuleChain} to use
		 */
		public void setRuleChain(RuleChain chain) {
			this.chain = chain;
			RuleElement element = getElement();
			if (element != null) {
				// An empty prefix means no error. "! " marks a missing operation, an operation
				// error or a partition error.
				String error = (chain.operation != null && !chain.operation.hasError()
						&& (element.partition == null || element.partition.error == null)) ? "" : "! ";
				FXRunner.run(() -> textLabel.setText(error + element.name));
				if (!error.isBlank()) {
					// The operation's error wins over the partition's. Underline and tooltip
					// appear only when some message exists.
					II18nMsg msg = null;
					if (chain.operation != null)
						msg = chain.operation.getError();
					if (msg == null && element.partition != null)
						msg = element.partition.error;
					if (msg != null) {
						textLabel.setUnderline(true);
						Tooltip.install(textLabel, EditSupport.createTooltip(msg));
					}
				} else {
					textLabel.setUnderline(false);
					Tooltip.uninstall(textLabel, null);
				}
			}
			// Re-selects the previously selected segment, so the controller receives the new chain
			// after a refresh.
			if (board.selectedChain == RuleChainSection.this && (index == selectedIndex))
				select();
		}

		
		/**
		 * Retrieve the rule element represented by the {@link RuleChain}.
		 *
		 * @return see above or null
		 */
		public RuleElement getElement() {
			// Null when the chain has no entries. The chain itself must be set.
			return !chain.entries.isEmpty() ? chain.entries.get(0) : null;
		}

		
		/** Mark this segment as selected. */
		public void select() {
			board.selectedChain = RuleChainSection.this;
			board.selected = textLabel;
			selectedIndex = index;
			// Segment 0 uses the chain-level connector, which may be null. A segment whose
			// operation is new links its chain as nextSegment of its element's parent. Other
			// segments get no connector. For index other than 0, chain.operation must not be null.
			Consumer<Void> connector = (index == 0) ? RuleChainSection.this.connector
					: chain.operation.isNew() ? v -> {
						RuleElement element = chain.entries.get(0);
						element.parent.nextSegment = chain;
					} : null;
			controller.setSelected(chain, connector);
		}
	}

	
	/**
	 * Segment providing means for accessing the filters associated with a
	 * particular {@link RuleSegmentSection}.
	 */
	private class FilterSegmentSection implements NavRuleDashboard.INavRuleSection {

		/**
		 * Pane containing this section's GUI elements.
		 */
		private final Pane node = (Pane) FxmlLoadHelper.loadFxml(NavRuleDashboard.templates.get("filterCompressed"),
				this);

		/**
		 * Label showing that there is a filter.
		 */
		@FXML
		private Label textLabel;

		/** {@link RuleChain} owning the {@link #filter} instance. */
		private RuleChain owner;

		/** {@link RuleChain} representing the filter. */
		public RuleChain filter;

		/** An expanded section if the filter is to be shown. */
		private ExpandedFilterSection expanded;

		/**
		 * Custom instantiation creating the graphical representation.
		 */
		public FilterSegmentSection() {
			// A single click toggles the filter. Other filters of this chain are closed first, so
			// at most one stays expanded per chain section.
			node.setOnMousePressed(event -> {
				if (event.getClickCount() == 1) {
					if (expanded == null) {
						for (NavRuleDashboard.INavRuleSection section : sections)
							if (section != this && section instanceof FilterSegmentSection)
								((FilterSegmentSection) section).closeFilter();
						activateFilter();
					} else
						closeFilter();
					board.adaptWorkspaceLines();
				}
			});
		}

		
		/** {@inheritDoc} */
		@Override
		public Pane getNode() {
			return node;
		}

		
		/**
		 * Connects this section with the corresponding {@link RuleChain}s.
		 *
		 * @param owner
		 *            the {@link RuleChain} owning the {@link #filter} instance
		 * @param filter
		 *            a {@link RuleChain} to use, may be null
		 */
		public void setRuleChains(RuleChain owner, RuleChain filter) {
			this.owner = owner;
			this.filter = filter;

			FXRunner.run(() -> textLabel.setText(filter != null ? "[filter]" : "[...]"));
			// An open expanded view follows the new filter, or closes when the filter is gone.
			if (expanded != null)
				if (filter != null)
					expanded.refresh();
				else
					closeFilter();
		}

		
		/** Show/Create the expanded version of this segment's filter. */
		private void activateFilter() {
			expanded = new ExpandedFilterSection(this);
			board.workSpaceLines.add(expanded);
			expanded.refresh();
		}

		
		/** Hide/Close the expanded version of this segment's filter. */
		private void closeFilter() {
			// Removing it from the workspace lines hides it. Clearing the field lets the next
			// click expand it again.
			board.workSpaceLines.remove(expanded);
			expanded = null;
		}
	}

	
	/**
	 * Represents the typeflow of a filter-chain provided by a
	 * {@link RuleElement} instance.
	 *
	 * @see FilterSegmentSection
	 */
	private class ExpandedFilterSection implements NavRuleDashboard.INavRuleSection {
		
		/**
		 * Pane containing this section's GUI elements.
		 */
		private final Pane node;

		/** Section used for representing the filter (sub-chains). */
		private NavRuleDashboard.INavRuleSection content;

		/** The corresponding {@link FilterSegmentSection}. */
		private FilterSegmentSection compressed;


		/**
		 * Default instantiation using the template "expandedFilter"
		 *
		 * @param compressed
		 *            instance associated with the segment/element
		 */
		public ExpandedFilterSection(FilterSegmentSection compressed) {
			this.compressed = compressed;
			node = (Pane) FxmlLoadHelper.loadFxml(NavRuleDashboard.templates.get("expandedFilter"), this);
		}

		
		/** {@inheritDoc} */
		@Override
		public Pane getNode() {
			return node;
		}

		
		/**
		 * Refresh the contents of this instance using the data provided by
		 * {@link #compressed}.
		 */
		public void refresh() {
			// The nested chain section is created on the first refresh only and always sits at
			// child 0.
			boolean isNew = content == null;
			if (isNew) {
				RuleChainSection chain = new RuleChainSection(board);
				content = chain;
				node.getChildren().add(content.getNode());
			}

			TypeDefinition baseTd = null;
			// The filter is typed against the segment type of the owner's analyzed element, or
			// null when that is unavailable.
			RuleElement parent = (compressed.owner != null) ? compressed.owner.entries.get(0) : null;
			IOperand op = (parent != null) ? parent.getAnalyzed() : null;
			if (op != null)
				baseTd = op.getSegmentType();
			// The board may hand back a different section, which then replaces child 0.
			NavRuleDashboard.INavRuleSection newContent = board.refresh(content, compressed.filter, baseTd);
			if (newContent != content) {
				content = newContent;
				node.getChildren().set(0, newContent.getNode());
			}

			// Only on first refresh: the connector stores the nested new segment's chain as the
			// owner element's inFilter. Selecting that new segment lets editing start there.
			if (isNew) {
				((RuleChainSection) content).connector = v -> {
					RuleElement element = (!compressed.owner.entries.isEmpty())
							? compressed.owner.entries.get(0) : null;
					element.inFilter = ((RuleChainSection) content).newSegment.chain;
				};
				((RuleChainSection) content).getNewSegment().select();
			}
		}
	}
}
