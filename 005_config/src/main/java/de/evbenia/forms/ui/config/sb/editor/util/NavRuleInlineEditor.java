package de.evbenia.forms.ui.config.sb.editor.util;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;
import de.evbenia.forms.ui.config.sb.editor.EditorController;
import de.evbenia.forms.ui.controls.IRuleBasedNode;
import de.evbenia.model.ui.jobs.OpenNavRuleEditorJob;
import de.evbenia.model.ui.rule.view.NavRuleField;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.util.Callback;

/**
 * 
 * This Inline editor can be used to perform text editing of a NavRule directly
 * in the used SceneGraph, which can be navigated by the NavRule under edit.
 * 
 *
 */
public class NavRuleInlineEditor {

	/**
	 * The controller associated with this editor.
	 */
	private EditorController editorController;
	
	/**
	 * A facade associated with the node.
	 */
	private RuledNodeFacade facade;
	
	/**
	 * A handler to oberve the validation result of an edit.
	 */
	private Callback<String, Boolean> requestCommit;
	
	/**
	 * This listener (un-)registers to the rule manager and will try to 
	 * close the edit on certain changes in the rule.
	 */
	private IChangeListener commitListener = (o, c) -> requestCommitAndClose();
	
	/**
	 * Constructor
	 * @param editorController - the associated controller
	 */
	public NavRuleInlineEditor(final EditorController editorController) {
		this.editorController = editorController;
	}
	
	
	/**
	 * Start editing for this node.
	 * @param node - the selected node.
	 * @param requestCommit - the callback for this edit.
	 */
	public void startEditingSession(final Node node,
			final Callback<String, Boolean> requestCommit) {
		this.requestCommit = requestCommit;
		
		//just a little hack to catch facade; 
		this.facade = (RuledNodeFacade) 
				node.getProperties().get(RuledNodeFacade.class);
		// Any change to the rule text tries to commit and close the session.
		facade.getRuleManager().addListener(commitListener);
		
		// Precondition: node is an IRuleBasedNode.
		Node navRuleNode = ((IRuleBasedNode) node).getNavRuleNode();
		
		if (navRuleNode == null) {
			// Without a dedicated rule node, the target itself becomes the anchor once a
			// NavRuleField is registered as its presenter.
			navRuleNode = initialize(node);
		}

		JobContext ctx = new JobContext(null);
		ctx.anchor = navRuleNode;
		OpenNavRuleEditorJob.COMMAND.execute(ctx);
		
		//since the commit will come in asynchronous, we cannot simply
		//catch the result of the commit; client should check if expression 
		//really is valid
		editorController.textEditingSessionDidBegin(v -> requestCommitAndClose());
	}
	
	/**
	 * Try to do the commit of the current rule editor state and clean up, if the
	 * rule text is valid.
	 * 
	 * @return the valid state.
	 */
	private boolean requestCommitAndClose() {
		// The listener is removed before the commit is tried. If the commit fails, further rule
		// changes no longer retry it; only the editor controller callback can.
		facade.getRuleManager().removeListener(commitListener);
		boolean commitSucceeded = requestCommit.call(facade.getText());
		// On failure the editing session stays open.
		if (commitSucceeded) {
			editorController.textEditingSessionDidEnd();
		}
		
		return commitSucceeded;
	}
	
	/**
	 * Initialize the editor.
	 * 
	 * @param target - the target node.
	 * @return the target node.
	 */
	private Node initialize(final Node target) {
		//register the NavRuleField as presenter of the target node
		@SuppressWarnings("unchecked")
		NavRuleField<RuledNodeFacade> navRuleField =
				new NavRuleField<RuledNodeFacade>(false);
		target.getProperties().put(IPresenter.class, navRuleField);
		navRuleField.setItem(facade);
		
		Bounds targetBounds = target.getLayoutBounds();
		// The size is scaled by the node's own scale. For example, a width of 40 at scale 2 gives
		// 80, which the next lines raise to 100.
		double targetWidth = target.getScaleX() * targetBounds.getWidth();
		double targetHeight = target.getScaleY() * targetBounds.getHeight();
		//restrict the editor to sensible values
		double editorWidth = Math.max(targetWidth,  100);
		double editorHeight = Math.max(targetHeight,  15);
	
		Region navRuleNode = navRuleField.getRegion();
		// Setting max, min and pref to the same values pins the editor region to exactly that
		// size.
		navRuleNode.setMaxSize(editorWidth, editorHeight);
		navRuleNode.setMinSize(editorWidth, editorHeight);
		navRuleNode.setPrefSize(editorWidth, editorHeight);
			
		return target;
	}
}
