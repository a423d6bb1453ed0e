/*
 * Workbench window for editing a navigation rule both as plain text and as a workspace of nested
 * graphical sections. opened builds a NavRuleManager and a NavRuleDashboardController and binds
 * them to the base type field, the text area, the filter field and the proposal lists. The
 * controller then pushes text back through textRefresher and parsed root chains through
 * rootRefresher. refresh turns each chain into a RuleChainSection or an EquationSection, and an
 * EquationSection calls it again for its two sides. Double-clicked proposals and the operator
 * buttons act on the selected chain section.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.ClippedContainer;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.rule.control.NavRuleDashboardController;
import de.evbenia.model.ui.rule.control.NavRuleProposal;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.Transition;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.util.Duration;

public class NavRuleDashboard extends WorkbenchWindow {

    /**
     * Named FXML subtrees shared by all dashboards and by EquationSection; filled lazily on the
     * first refresh.
     */
    static Map<String, FxmlLoadHelper.SubTree> templates;

	NavRuleDashboardController controller;
	
	@FXML
    private TextField baseTypeField;
	
	@FXML
	TextArea pureText;
    @FXML
    private Pane workspace;
    
    @FXML
    private TextField proposalFilterText;
    
    @FXML
    private ListView<NavRuleProposal> leftProposalList;
    @FXML
    private ListView<NavRuleProposal> middleProposalList;
    @FXML
    private ListView<NavRuleProposal> rightProposalList;
    
    @FXML
    private Button equalsButton;
    @FXML
    private Button notEqualsButton;
    @FXML
    private Button containsButton;
    @FXML
    private Button greaterButton;
    @FXML
    private Button lowerButton;

    Node selected;
    /**
     * Set whenever refresh creates a new RuleChainSection, so it points to the most recently
     * created chain section; the operator buttons and proposal handling act on it.
     */
    RuleChainSection selectedChain;
    
    /**
     * Top-level sections in workspace order; index 0 holds the root section maintained by
     * rootRefresher.
     */
    final List<INavRuleSection> workSpaceLines = new ArrayList<>();
    
	public final StringProperty proposalBaseType = new SimpleStringProperty("");
	
	/**
	 * The update is routed through FXRunner so the text area is changed on the FX thread.
	 */
	private Consumer<String> textRefresher = text -> FXRunner.run( () ->
		pureText.setText(text));
    
	protected void initializeContent() {
		prepareProposalTables();
        prepareButtons();
	}
	
    private void prepareProposalTables() {

    	//
    	// Left proposal list, used to create type-relations. 
    	//
    	ListViewSupport.prepareCellFactory(leftProposalList, p -> p.label(), cell ->
            cell.setOnMouseReleased(e -> {
            	// Only a double click on a filled cell counts, and only after opened has created
            	// the controller; consuming the event keeps it from reaching parent handlers.
            	if(controller != null && e.getClickCount() > 1 && ! cell.isEmpty() ) {
            		processProposal(cell);
            		e.consume();
                }
            }));
    	
    	//
    	// Middle proposal list, used to create property-relations.
    	//
    	ListViewSupport.prepareCellFactory(middleProposalList, p -> p.label(), cell ->
            cell.setOnMouseReleased(e -> {
            	if(controller != null && e.getClickCount() > 1 && ! cell.isEmpty() ) {
            		processProposal(cell);
            		e.consume();
                }
            }));
    	
    	//
    	// Right proposal list.
    	//
    	ListViewSupport.prepareCellFactory(rightProposalList, p -> p.label(), cell ->
            cell.setOnMouseReleased(e -> {
            	if(controller != null && e.getClickCount() > 1 && ! cell.isEmpty() ) {
            		processProposal(cell);
            		e.consume();
                }
            }));
    }
    
    /**
     * Each button asks the controller to wrap the selected chain into an equation with that
     * button's token, e.g. equalsButton with Tokens.EQUALS; controller and selectedChain are read
     * at press time.
     */
    private void prepareButtons() {
    	equalsButton.setOnAction(event -> 
    		controller.createEquation(selectedChain.chain, Tokens.EQUALS));
    	
    	notEqualsButton.setOnAction(event -> 
    		controller.createEquation(selectedChain.chain, Tokens.NOT_EQUALS));
    	
    	containsButton.setOnAction(event -> 
    		controller.createEquation(selectedChain.chain, Tokens.CONTAINS));
    	
    	greaterButton.setOnAction(event -> 
    		controller.createEquation(selectedChain.chain, Tokens.GT));
    	
    	lowerButton.setOnAction(event -> 
    		controller.createEquation(selectedChain.chain, Tokens.LT));
    }
    
    /**
     * The chain is captured before the deferred step, so a selection change during the animation
     * does not redirect the proposal; the deferred step advances that chain's selectedIndex by 2
     * and lets the controller apply the proposal on the FX thread.
     */
    private void processProposal(ListCell<NavRuleProposal> cell) {
		fly(cell);
    	NavRuleProposal proposal = cell.getItem();
    	RuleChainSection chain = selectedChain;
    	ExecutionEngine.runInNewThread(300, () -> FXRunner.run( () -> {
    		chain.selectedIndex = chain.selectedIndex +2;
    		controller.processPropertyProposal(proposal);
    	}));
	}
    
    /**
     * Moves a snapshot of the clicked cell in a popup from the cell's screen position to the
     * selected node's over 400 ms, in a straight line. Nothing is shown without a selected node or
     * when either node is outside a shown window, since localToScreen then returns null. Example:
     * start (100,200) and target (300,50) give dx 200 and dy -150, so at frac 0.5 the popup sits
     * at (200,125).
     */
    private void fly(ListCell<NavRuleProposal> cell) {
    	
    	Node current = selected;
    	
    	if( current == null )
    		return;
    	
    	Point2D start = cell.localToScreen(0,0);
    	ImageView view = new ImageView(cell.snapshot(new SnapshotParameters(), null));
    	
    	Point2D target = current.localToScreen(0,0);
    	
    	if( start == null || target == null ) {
    		return;
    	}
    	
    	
    	Popup popup = new Popup();
    	((Pane) popup.getScene().getRoot()).getChildren().setAll(new ClippedContainer(view));
    	popup.show(cell, start.getX(), start.getY());
    	
    	final double x0 = start.getX();
    	final double dx = target.getX()-x0;
    	final double y0 = start.getY();
    	final double dy = target.getY()-y0;
    	
    	Transition t = new Transition(){
    		{
    			setCycleDuration(Duration.millis(400));
    		}
    		
    		@Override
    		protected void interpolate(double frac) {
    			popup.setX(x0+dx*frac);
    			popup.setY(y0+dy*frac);
    		}};
    		t.setOnFinished(event -> popup.hide());
    		t.play();
    }
    
    
	@Override
	public void refresh() {
        // Templates are split once from this class's FXML file, and the "root" subtree becomes the
        // window content.
        if( templates == null ) {
        	URL url = FxmlLoadHelper.getFxmlUrl(this.getClass());
        	templates = FxmlLoadHelper.splitTemplates(url);
        }
        createRootNode(templates.get("root"));
        super.refresh();
	}
	
	
	@Override
	protected void opened() {
		initializeController();
		super.opened();
	}
	
	/**
	 * Each opening creates a fresh ValidationContext derived from the VariablesManager's global
	 * one and a new NavRuleManager. The base type field edits mgr.baseTd, chooses from the
	 * MetaModelManager's user types and shows a type by name, or an empty string for null.
	 */
	private void initializeController() {
		Environment env = StartUpManager.getDefault().getEnv();
		VariablesManager varMgr = (VariablesManager) env.getComponent("VariablesManager");
		ValidationContext ctx = new ValidationContext(varMgr.globalContext.validationCtx);
		NavRuleManager mgr = new NavRuleManager(ctx);
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		EditSupport.connect(baseTypeField, this, mgr.baseTd, mmm.getUserTypes(), 
				null, td -> td != null ? td.getName() : "");
		controller = new NavRuleDashboardController(mgr);
		EditSupport.connect(pureText, controller.getTextProperty(), null, null);
		controller.bindPureText(textRefresher);
		controller.bindRootOperation(rootRefresher);
		controller.bindProposalFilterText(proposalFilterText.textProperty());
		proposalBaseType.bind(controller.proposalBaseTypeName);
		// The controller's observable proposal lists are attached later on the FX thread.
		FXRunner.runLater( () -> {
			leftProposalList.setItems(controller.typeRelsProposalList);
			middleProposalList.setItems(controller.propertiesProposalList);
		});
	}

	/**
	 * Reuses the first workspace line as the root section, so refresh can keep it when its kind
	 * still fits the new chain. The root is refreshed with a null base type, and the workspace is
	 * rebuilt afterwards.
	 */
	private Consumer<RuleChain> rootRefresher = chain -> {
		INavRuleSection rootLine = !workSpaceLines.isEmpty() ? workSpaceLines.get(0) : null;
		rootLine = refresh(rootLine, chain, null); 
		if( workSpaceLines.isEmpty() )
			workSpaceLines.add(rootLine);
		else
			workSpaceLines.set(0, rootLine); 
		adaptWorkspaceLines();
	};
	

	/**
	 * Picks the section kind from the chain's operation. A null chain, a null operation or
	 * SINGLE_ITEM priority gives a RuleChainSection, and EQUATION priority gives an
	 * EquationSection. A given section of the right kind is kept and only refreshed. For any other
	 * priority the section is returned unchanged and not refreshed.
	 */
	public INavRuleSection refresh(INavRuleSection section, RuleChain chain, TypeDefinition baseTd) {
		
		RuleOperation operation = chain != null ? chain.operation : null;
		
		if( operation == null || operation.priority == OperationPriorities.SINGLE_ITEM ) {
			if( section == null || !(section instanceof RuleChainSection) ) {
				section = new RuleChainSection(this);
				// Only a newly created chain section becomes the selection; refreshing an existing
				// one leaves the selection as it is.
				selectedChain = (RuleChainSection) section;
			}
			((RuleChainSection) section).refresh(baseTd, chain);
		} else if ( operation.priority == OperationPriorities.EQUATION ) {
			if( section == null || !(section instanceof EquationSection) )
				section = new EquationSection(this);
			((EquationSection) section).refresh(baseTd, chain);
		} 
		return section;
	}
	
    /**
     * Replaces the workspace children with the nodes of all lines in order, then fits the window
     * region to its preferred size, both later on the FX thread.
     */
    void adaptWorkspaceLines() {
        FXRunner.runLater( () -> {
            workspace.getChildren().setAll(
                    workSpaceLines.stream().map(s -> s.getNode()).collect(Collectors.toList()));
        	fitToPreferredSize(getRegion(), true);
        });
    }
    
	
    /**
     * Common type of workspace sections; the dashboard only needs their root pane to place them.
     */
    public interface INavRuleSection {
    	Pane getNode();
    }
	
}
