/*
 * A JavaFX window that lists navigation-rule proposals held by a NavRuleController, either as a
 * tree or as a flat list, with an optional list of other tokens beside it. setController hooks
 * listeners onto the controller's showTree flag and on whether otherTokens is empty; these
 * listeners switch which views are shown and which title is bound. The items are attached to the
 * views in connectController, which runs when the window opens or when a controller is set while
 * the window is visible. Key presses in all three views go through handleKeyPressedEvent, which
 * moves selections or calls the controller. In editing mode, a double click also hands the clicked
 * proposal to the controller.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.jobs.OpenNavRuleProposalDialogJob;
import de.evbenia.model.ui.rule.control.NavRuleController;
import de.evbenia.model.ui.rule.control.NavRuleProposal;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class NavRuleProposalDialog extends WorkbenchWindow {

	/**
	 * Dialog controller.
	 */
	private NavRuleController controller;

	/**
	 * Called on 'commit'.
	 */
	public Consumer<?> onCommit;

	/**
	 * Hiding hook.
	 */
	public Consumer<?> onHide;

	/**
	 * Contexts associated with the respecitve dialog.
	 */
	public Set<JobContext> contexts = new HashSet<>();

	/**
	 * Dialog title label.
	 */
	@FXML
	private Label navRulePropTitle;

	/**
	 * List for presenting proposals.
	 */
	@FXML
	private ListView<NavRuleProposal> proposalList;

	/**
	 * Tree for presenting proposals.
	 */
	@FXML
	private TreeView<NavRuleProposal> proposalTree;

	/**
	 * List for presenting the other token proposals.
	 */
	@FXML
	private ListView<NavRuleProposal> otherTokensList;
	
	/**
	 * Indicates which list is currently active.
	 */
	private boolean leftTableFocus = true;


	/**
	 * Switching between tree and list.
	 */
	private final ChangeListener<Boolean> listSwitcher = (observable,oldValue,showTree) -> {

		// Both visible and managed are set so the hidden view also gives up its layout space; the
		// key handling later reads managed to tell whether the tree or the list is the active left
		// view.
		proposalTree.setVisible(showTree);
		proposalTree.setManaged(showTree);
		proposalList.setVisible(!showTree);
		proposalList.setManaged(!showTree);
	};


	/**
	 * Show/hide the right side list.
	 */
	private final ChangeListener<Boolean> showRightSideListener = (observable,oldValue,empty) -> 
	FXRunner.run(() -> {
		// An empty other-token list hides the right list and takes it out of layout, and the title
		// is rebound to the all-types text; otherwise the regular title text is bound.
		otherTokensList.setManaged(!empty);
		otherTokensList.setVisible(!empty);
		navRulePropTitle.textProperty().bind((empty ?
				I18NKeys.navRuleAllTypesTitle :
					I18NKeys.navRuleTitle).text());
	});



	protected void initializeContent() {

		prepareProposalTables();
	}


	/**
	 * Sets the dialog model.
	 * @param controller Dialog controller.
	 */
	public void setController(NavRuleController controller) {

		// Setting the same controller again does nothing, so listeners are not added twice for one
		// controller.
		if (this.controller != controller){

			// Listeners come off the previous controller first, so its flags no longer drive this
			// dialog.
			if (this.controller != null){
				this.controller.showTree.removeListener(listSwitcher);
				this.controller.otherTokens.empty().removeListener(showRightSideListener);
			}

			this.controller = controller;
			// While hidden, items are not attached yet; opened() attaches them later.
			if (isVisible())
				connectController();

			// From here on, tree/list visibility and the right list follow the new controller's
			// properties.
			BindUtils.addAndRunListener(controller.showTree, listSwitcher);
			BindUtils.addAndRunListener(controller.otherTokens.empty(), showRightSideListener);

			// Editing allows only one selected tree item; otherwise several may be selected.
			proposalTree.getSelectionModel().setSelectionMode(controller.isForEditing() ?
					SelectionMode.SINGLE :
						SelectionMode.MULTIPLE);
		}
	}
	
	/**
	 * Connects the UI with the respective controller.
	 */
	private void connectController(){

		FXRunner.run(() -> proposalTree.setRoot(controller.proposalRoot));
		proposalList.setItems(controller.proposalList);
		otherTokensList.setItems(controller.otherTokens);
	}



	/**
	 * Connects on every open, because setController only connects when the window is already
	 * visible.
	 */
	@Override
	protected void opened() {

		super.opened();
		connectController();
	}

	@Override
	public void aboutToClose() {
		// Removes the same listeners that setController added, so a closed dialog no longer reacts
		// to the controller.
		if (controller != null){
			controller.showTree.removeListener(listSwitcher);
			controller.otherTokens.empty().removeListener(showRightSideListener);
		}
		if (onHide != null)
			onHide.accept(null);

		super.aboutToClose();
	}
	
	/**
	 * Checks whether the given controller is the one of this dialog.
	 * @param controller The controller to check.
	 * @return True if it is the dialog's controller.
	 */
	public boolean isController(NavRuleController controller){

		// Identity comparison: only the very same controller instance matches, not an equal one.
		if (this.controller == controller)
			return true;
		else
			return false;
	}
	
	/**
	 * Configures the proposal tables.
	 */
	private void prepareProposalTables() {

		// The root itself is hidden, so its children appear as the top-level rows.
		proposalTree.setShowRoot(false);
		// Filters see key presses before the view's own handling; typed characters go to the
		// controller separately.
		proposalTree.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyPressedEvent(e));
		proposalTree.addEventFilter(KeyEvent.KEY_TYPED, e -> controller.handleKey(e));
		// A double click on a non-empty cell in editing mode clears the tree selection and hands
		// the item's proposal to the controller.
		proposalTree.setCellFactory(TreeViewSupport.forFormatter(p -> p.label(), cell -> cell.setOnMouseReleased(e -> {
			if (controller != null && controller.isForEditing() && e.getClickCount() > 1 && !cell.isEmpty()) {
				cell.getTreeView().getSelectionModel().clearSelection();
				controller.processPropertyProposal(cell.getItem());
				e.consume();
			}
		})));

		proposalList.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyPressedEvent(e));
		proposalList.addEventFilter(KeyEvent.KEY_TYPED, e -> controller.handleKey(e));
		ListViewSupport.prepareCellFactory(proposalList, p -> p.label(), cell -> cell.setOnMouseReleased(e -> {
			if (controller != null && controller.isForEditing() && e.getClickCount() > 1 && !cell.isEmpty()) {
				controller.processPropertyProposal(cell.getItem());
				e.consume();
			}
		}));


		otherTokensList.addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyPressedEvent(e));
		otherTokensList.addEventFilter(KeyEvent.KEY_TYPED, e -> controller.handleKey(e));
		ListViewSupport.prepareCellFactory(otherTokensList, p -> p.label(), cell -> cell.setOnMouseReleased(e -> {
			if (controller != null && controller.isForEditing() && e.getClickCount() > 1 && !cell.isEmpty()) {
				controller.processPropertyProposal(cell.getItem());
				e.consume();
			}
		}));
	}
	
	/**
	 * Handles key events.
	 * @param e The event.
	 */
	public void handleKeyPressedEvent(KeyEvent e) {

		// Every pressed key, listed or not, is consumed at the end, so the views' default key
		// handling never runs for key presses.
		switch (e.getCode()) {
		case ENTER:
			// Shortcut+Enter commits; plain Enter acts on the selection of the focused side.
			if (e.isShortcutDown() && onCommit != null)
				onCommit.accept(null);
			else {
				if (leftTableFocus) {
					if (proposalTree.isManaged()) {
						MultipleSelectionModel<TreeItem<NavRuleProposal>> sm = proposalTree.getSelectionModel();
						TreeItem<NavRuleProposal> item = sm.getSelectedItem();
						// With nothing selected, rows are selected from the top until a leaf is
						// found; for rows [group A, leaf a1], index 0 has children, so index 1 is
						// selected and the loop stops. If there is no leaf, the last row stays
						// selected.
						if (item == null) {
							for (int i = 0; i < proposalTree.getExpandedItemCount(); i++) {
								sm.select(i);
								item = sm.getSelectedItem();
								if (item != null) {
									if (item.getChildren().isEmpty())
										break;
								}
							}
						}
						if (item != null) {
							// Enter on a branch toggles its expansion; on a leaf, the selection is
							// cleared and the proposal is processed.
							if (!item.getChildren().isEmpty())
								item.setExpanded(!item.isExpanded());
							else {
								NavRuleProposal proposal = item.getValue();
								sm.clearSelection();
								controller.processPropertyProposal(proposal);
							}
						}
					} else {
						MultipleSelectionModel<NavRuleProposal> sm = proposalList.getSelectionModel();
						NavRuleProposal proposal = sm.getSelectedItem();
						// Without a selection, the first item is used; an empty list leaves
						// proposal null and nothing happens.
						if (proposal == null) {
							if (!proposalList.getItems().isEmpty())
								proposal = proposalList.getItems().get(0);
						}
							
						if (proposal != null) {
							sm.clearSelection();
							controller.processPropertyProposal(proposal);
						}
					}
				} else {
					MultipleSelectionModel<NavRuleProposal> sm = otherTokensList.getSelectionModel();
					NavRuleProposal proposal = sm.getSelectedItem();
					// Same fallback as the left list: the first item is used when nothing is
					// selected.
					if (proposal == null) {
						if (!otherTokensList.getItems().isEmpty())
							proposal = otherTokensList.getItems().get(0);
					}
						
					if (proposal != null) {
						sm.clearSelection();
						controller.processPropertyProposal(proposal);
					}
				}
			}

			break;

		case LEFT:
			controller.moveLeft();
			break;

		case RIGHT:
			controller.moveRight();
			break;

		case BACK_SPACE:
		case DELETE:

			// Backspace passes true and Delete passes false, so one controller method serves both
			// directions.
			controller.deletePartition(e.getCode() == KeyCode.BACK_SPACE);
			break;

		case ESCAPE:
			// Escape closes through the job's static method rather than closing this window
			// directly.
			OpenNavRuleProposalDialogJob.closeDialog();
			break;

		case UP:
			if (leftTableFocus) {
				if (proposalTree.isManaged()) {
					MultipleSelectionModel<TreeItem<NavRuleProposal>> sm = proposalTree.getSelectionModel();
					int index = sm.getSelectedIndex();
					// UP wraps around: with no selection (-1) or at row 0, the last row is
					// selected; e.g. with 5 rows, index 0 becomes 4.
					if (index <= 0) {
						index = proposalTree.getExpandedItemCount() - 1;
						sm.select(index);
					} else
						sm.select(--index);
					proposalTree.scrollTo(index);
				} else {
					MultipleSelectionModel<NavRuleProposal> sm = proposalList.getSelectionModel();
					int index = sm.getSelectedIndex();
					if (index <= 0) {
						index = proposalList.getItems().size() - 1;
						sm.select(index);
					} else
						sm.select(--index);
					proposalList.scrollTo(index);
				}
			} else {
				MultipleSelectionModel<NavRuleProposal> sm = otherTokensList.getSelectionModel();
				int index = sm.getSelectedIndex();
				if (index <= 0) {
					index = otherTokensList.getItems().size() - 1;
					sm.select(index);
				} else
					sm.select(--index);
				otherTokensList.scrollTo(index);
			}
			break;

		case DOWN:
			if (leftTableFocus) {
				if (proposalTree.isManaged()) {
					MultipleSelectionModel<TreeItem<NavRuleProposal>> sm = proposalTree.getSelectionModel();
					int index = sm.getSelectedIndex();
					// DOWN wraps around: with no selection or at the last row, the first row is
					// selected; e.g. with 5 rows, index 4 becomes 0.
					if (index < 0 || index >= proposalTree.getExpandedItemCount() - 1) {
						sm.selectFirst();
						index = 0;
					} else
						sm.selectNext();
					proposalTree.scrollTo(index);
				} else {
					MultipleSelectionModel<NavRuleProposal> sm = proposalList.getSelectionModel();
					int index = sm.getSelectedIndex();
					// Same wrap rule as the tree, using the list's item count as the bound.
					if (index < 0 || index >= proposalList.getItems().size() - 1) {
						sm.selectFirst();
						index = 0;
					} else
						sm.selectNext();
					proposalList.scrollTo(index);
				}
			} else {
				MultipleSelectionModel<NavRuleProposal> sm = otherTokensList.getSelectionModel();
				int index = sm.getSelectedIndex();
				if (index < 0 || index >= otherTokensList.getItems().size() - 1) {
					sm.selectFirst();
					index = 0;
				} else
					sm.selectNext();
				otherTokensList.scrollTo(index);
			}
			break;

		case TAB:
			// TAB toggles sides, but stays on the left when the right list is not managed; e.g. if
			// the focus is left and the right list is hidden, it stays true.
			leftTableFocus = !leftTableFocus || !otherTokensList.isManaged();
			if (leftTableFocus) {
				if (proposalTree.isManaged())
					proposalTree.requestFocus();
				else
					proposalList.requestFocus();
			} else
				otherTokensList.requestFocus();
			break;

		default:
			break;
		}
		// Consumed even for keys handled by no case.
		e.consume();
	}
}
