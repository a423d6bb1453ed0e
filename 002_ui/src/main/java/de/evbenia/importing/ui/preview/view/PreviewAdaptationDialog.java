/*
 * Dialog for a single preview table cell that shows only the actions its status allows. reconnect
 * has to succeed first: it takes the controller of the active preview view and the primary cell of
 * the table context. It refuses when no preview view is active, the data is already processed, no
 * cell exists or the anchor is not a table cell. refresh then hides every action section and shows
 * again those the cell status permits, setting their texts; the status, element and table context
 * are stored in the node properties, where actions attached to the dialog can find them.
 */
package de.evbenia.importing.ui.preview.view;

import static de.evbenia.core.ui.jobsupport.DynamicJobContext.ELEMENT_KEY;
import static de.evbenia.core.ui.jobsupport.TextEditSupport.fixValuesEditor;
import static de.evbenia.core.ui.presentation.GeneralUIObservables.activeArea;
import static de.evbenia.importing.ui.I18NKeys.*;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.jobsupport.TextEditSupport.FixValuesEditorBinding;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.elements.entities.IElement;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class PreviewAdaptationDialog extends WorkbenchWindow {

	/**
	 * Key under which refresh stores the table context in the node properties.
	 */
	public static final String TABLE_CONTEXT = "table-context";

	public static boolean isSingle = true;
	
	
	private ImportController controller;
	private CellWrapper cell;
	private TreeTableJobContext<?> ctx2;
	
	@FXML private Region statusColor;
	@FXML private Label statusLabel;
	
	@FXML private HBox deletedSection;
	@FXML private Hyperlink deleted;

	@FXML private HBox toOrigSection;
	@FXML private Label resetToOrigLabel;

	@FXML private HBox toImportedSection;
	@FXML private Label resetToImpLabel;

	@FXML private HBox assignToSection;
	@FXML private Hyperlink assignTo;
	@FXML private Hyperlink assignToElement;

	@FXML private HBox unAssignSection;
	@FXML private Hyperlink unassign;

	@FXML private HBox noNewRelSection;
	@FXML private Hyperlink noNewRelation;

	@FXML private Separator separator2;

	@FXML private HBox showElementSection;
	@FXML private Hyperlink showReference;
	
	@FXML private HBox ignoreSection;
	@FXML private Hyperlink ignoreLine;
	
	
	
	private FixValuesEditorBinding<IElement> selector;
	
	
	
    /**
     * The assert only checks when assertions are enabled; otherwise a context of another type
     * fails at the cast. The controller is stored in the node properties before the cell checks,
     * so it stays there even when false is returned.
     */
    public boolean reconnect(JobContext ctx) {
    	assert ctx instanceof TreeTableJobContext;
		ctx2 = (TreeTableJobContext<?>) ctx;
		IActivatable active = activeArea.get();
		if (active instanceof DataMergerPreView) {
			DataMergerPreView view = (DataMergerPreView) active;
			controller = view.controller;
			if (controller.isDataProcessed())
				return false;
			getNode().getProperties().put(ImportController.class, controller);
			cell = (CellWrapper) ctx2.getPrimaryCell();
			if (cell == null || ! (ctx.getAnchor() instanceof TreeTableCell)) return false;
			return true;
		}
		return false;
	}


	/**
	 * Needs a successful reconnect, since it reads cell and controller; the status is stored both
	 * under CellStatus.class and as the element.
	 */
	public void refresh() {
		CellStatus status = cell.getStatus();
		getNode().getProperties().put(CellStatus.class, status);
		getNode().getProperties().put(ELEMENT_KEY, status);
		getNode().getProperties().put(TABLE_CONTEXT, ctx2);
		statusColor.setId(status.getStateId());
		statusLabel.setText(status.title);
		setActivitiesInvisible();
		// All sections above the ignore section appear only for a status with a type for which
		// isLineNotSuspectOrToBeIgnored holds.
		if (status.getType() != null && status.isLineNotSuspectOrToBeIgnored()) {
			int assState = status.getAssignmentState();
			boolean showSep2 = false;
			int delState = status.getDeletionState();
			// A deletion state of 1 shows the keep-element text; any other nonzero value shows
			// undo-keep.
			if (delState != 0) {
				switchVisible(deletedSection, true);
				deleted.setText((delState == 1 ? keepElement : undoKeep).getText());
				showSep2 = true;
			} 
			if (status.isNotOriginalValue()) {
				switchVisible(toOrigSection, true);
				resetToOrigLabel.setText(status.getOriginal());
				showSep2 = true;
			}
			if (status.isNotImportedValue()) {
				switchVisible(toImportedSection, true);
				resetToImpLabel.setText(status.getImported());
				showSep2 = true;
			}
			// In this block, assignment state 1 uses the first valid candidate and state 2 offers
			// a selection among the candidates.
			if (assState > 0) {
				switchVisible(assignToSection, true);
				showSep2 = true;
				// The selector of an earlier refresh is unconnected first, as it binds the text.
				if (selector != null)
					selector.unconnect();
				// An assignment to a new element shows the new-element text and leaves the element
				// link empty.
				if (status.isAssignToNewCandidate()) {
					assignTo.setText(newElement.getText());
					assignToElement.setText("");
				} else if (assState > 0) {
					List<IElement> candidates = status.getValidCandidates(); 
					if (assState == 1) {
						IElement el = candidates.get(0);
						assignTo.setText(new I18NMessage(selectAssignTo, el.getStringValue()).getText());
						// The candidate is stored as the link's element so the action behind the
						// link can assign it.
						assignTo.getProperties().put(ELEMENT_KEY, el);
						assignToElement.setText("");
					} else if (assState == 2) {
						assignTo.setText(selectAssignTo.getText());
						assignToElement.setText(assignToMulti.getText());
						ObjectProperty<IElement> prop = new SimpleObjectProperty<>();
						// A new selector is created for each refresh and passes the chosen
						// element on through assignTo.
						selector = fixValuesEditor(assignToElement, prop, v -> candidates,
									el -> assignTo(el), assignToMulti);
					}				
				}
			}
			// When both apply, the text offers unrelating; the unassign text is used only when
			// unrelating is not possible.
			if (status.canUnrelate() || status.canUnassign()) {
				switchVisible(unAssignSection, true);
				showSep2 = true;
				if (status.canUnrelate()) {
					unassign.setText(new I18NMessage(status.wrapper.dontRelate ? doRelate : donotRelate, status.getElement()).getText());
				} else if (status.canUnassign()) {
					unassign.setText(new I18NMessage(I18NKeys.unassign, status.getType().getName()).getText());
				}
			}
			if (status.canSwitchCreationNewElements()) {
				switchVisible(noNewRelSection, true);
				noNewRelation.setText(new I18NMessage(status.canCreateNewElements() ? dontCreateRelated : dontCreateRelatedUndo, status.getType().getName()).getText());
				showSep2 = true;
			}
			if (showSep2) {
				switchVisible(separator2, true);
			}
			// The link text comes from whether the status has an element, then from the assignment
			// state; in any other case it keeps its previous text.
			if (controller.hasReferenceViews(status)) { 
				switchVisible(showElementSection, true);
				if (status.hasElement())
					showReference.setText(showElementInRefView.getText());
				else if (assState == 1)
					showReference.setText(showCandidateInRefView.getText());
				else if (assState == 2)
					showReference.setText(selectCandidatesInRefView.getText());
			}
		}
		// The ignore section does not depend on the type check above: it shows for every line that
		// is neither suspect nor filtered out by type, toggling between activate-again and ignore.
		if (!status.cell.line.suspect && !status.cell.line.typeFilterDoesNotMatch) {
			switchVisible(ignoreSection, true);
			if (status.cell.line.ignored)
				ignoreLine.setText(activateAgain.getText());
			else 
				ignoreLine.setText(I18NKeys.ignoreLine.getText());
		}
    }

	
	/**
	 * Stores the element chosen in the selector on the link, then runs the menu entry kept under
	 * MenuEntry.class; that entry has to be present, or the call fails.
	 */
	private void assignTo(IElement el) {
		assignTo.getProperties().put(ELEMENT_KEY, el);
		MenuEntry entry = (MenuEntry) assignTo.getProperties().get(MenuEntry.class);
		entry.run();
	}

	
	private void setActivitiesInvisible() {
		switchVisible(deletedSection, false);
		switchVisible(toOrigSection, false);
		switchVisible(toImportedSection, false);
		switchVisible(assignToSection, false);
		switchVisible(unAssignSection, false);
		switchVisible(noNewRelSection, false);
		switchVisible(separator2, false);
		switchVisible(showElementSection, false);
		switchVisible(ignoreSection, false);
	}

	
	/**
	 * Managed is switched together with visibility so hidden sections take no layout space.
	 */
	private void switchVisible(Node node, boolean state) {
		node.setManaged(state);
		node.setVisible(state);
	}
	
}
