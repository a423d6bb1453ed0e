/*
 * Shows an equation rule as a left side, an operator label and a right side, and builds each side
 * as its own section through the owning NavRuleDashboard. refresh takes a chain whose operation
 * has two entries. It turns each entry that is a RuleElement into its own chain through the
 * dashboard controller, and lets the dashboard reuse or replace the matching side section. It then
 * swaps the three parts of the loaded template on the FX thread.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ui.rule.control.NavRuleDashboardController;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class EquationSection implements NavRuleDashboard.INavRuleSection {

	private NavRuleDashboard board;
	private NavRuleDashboardController controller;
	private final Pane node;
	
	
    public RuleChain chain;

	@FXML
    private Pane leftSideContainer;
    @FXML
    private Pane operator;
    @FXML
    private Label operatorLabel;
    @FXML
    private Pane rightSideContainer;

    NavRuleDashboard.INavRuleSection leftSideSection;
    NavRuleDashboard.INavRuleSection rightSideSection;

	
	/**
	 * Loads the "equation" subtree from the dashboard's static template map, so a dashboard must
	 * have filled that map in its refresh before any equation section is built.
	 */
	public EquationSection(NavRuleDashboard board) {
		this.board = board;
		this.controller = board.controller;
		this.node = (Pane) FxmlLoadHelper.loadFxml(NavRuleDashboard.templates.get("equation"), this);
	}
	
	@Override
	public Pane getNode() {
		return node;
	}

    public void refresh(TypeDefinition baseTd, RuleChain chain) {
    	
    	RuleOperation operation = chain != null ? chain.operation : null;
        
        assert operation.priority == OperationPriorities.EQUATION;

        this.chain = chain;
        
        // Entry 0 is the left operand and entry 1 the right one. Passing the old side section back
        // to the dashboard lets it keep the same node when the kind of that side has not changed.
        IRuleElement leftOperation = chain.operation.entries.get(0);
        
        if( leftOperation instanceof RuleElement ) {
        	RuleChain leftChain = controller.getChainFromElement((RuleElement) leftOperation);
        	leftSideSection = board.refresh(leftSideSection, leftChain, baseTd);
        }
        
        IRuleElement rightOperation = chain.operation.entries.get(1);
        
        if( rightOperation instanceof RuleElement ) {
        	RuleChain rightChain = controller.getChainFromElement((RuleElement) rightOperation);
        	rightSideSection = board.refresh(rightSideSection, rightChain, baseTd);
        }

        FXRunner.run( () -> {
        	leftSideContainer.getChildren().setAll(leftSideSection.getNode());
            // The operator text is read from the right entry, not from the operation itself.
            operatorLabel.setText(rightOperation.getOperator().getText());
            rightSideContainer.getChildren().setAll(rightSideSection.getNode());
        });
    }

}
