package de.evbenia.importing.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Message keys of the import UI; each constant carries the resource key used for translation
 * lookup.
 */
public enum I18NKeys implements II18nMsg{

	previewTitle("ImportController.title"),
	loadData("ImportController.loadTask"),
	noData("ImportController.noDataOnClibboard"),
	newTypeOnTheFly("ImportController.newTypeOnTheFly"),
	renameTypeOnTheFly("ImportController.renameTypeOnTheFly"),
	confirmBaseType("ImportController.confirmBaseType"),
	cannotRelateExistingTypes("ImportController.cannotRelateExistingTypes"),
	confirmNewPropInExistingType("ImportController.confirmNewPropInExistingType"),
	confirmMMUpdateFromScheme("ImportController.confirmMMUpdateFromScheme"),
	overridePreview("ImportController.confirmOverriding"),
	confirmMMSaving("ImportController.confirmMMSaving"),
	
	setType("ImportSchemeTransactions.setType"),
	renameType("ImportSchemeTransactions.renameType"),
	newType("ImportSchemeTransactions.newType"),
	setPropertyMapping("ImportSchemeTransactions.setPropertyMapping"),
	changeMergeCriterion("ImportSchemeTransactions.changeMergeCriterion"),
	takeoverMM("ImportSchemeTransactions.takeoverMM"),
	useFirstRowHeadings("ImportSchemeTransactions.useFirstRowHeadings"),
	
	createProp("ImportSchemeTransactions.createProp"),
	removeProp("ImportSchemeTransactions.removeProp"),
	setPropName("ImportSchemeTransactions.setPropName"),
	setTypeName("ImportSchemeTransactions.setTypeName"),
	
	/** Convert this element into a new created node using the child element's (probably relations's) values.*/ 
	keepElement("DMPreviewActions.keepElement"),
	/** Undo the conversion of this element */ 
	undoKeep("DMPreviewActions.undoKeep"),
	/** Convert this element into a new created node using all values given by the element */ 
	newElement("DMPreviewActions.newElement"),
	/** Start dialog for assignments to existing nodes of given or compatible types*/ 
	selectAssignTo("DMPreviewActions.selectAssignTo"),
	/** Activate assignment in dialog to more than one node*/ 
	assignToMulti("DMPreviewActions.assignToMulti"),
	/** Apply relation to existing nodes (relation property needs not to be fixed elements property)*/ 
	doRelate("DMPreviewActions.doRelate"),
	/** Don't apply a relation (default when two or more relation properties exist)*/ 
	donotRelate("DMPreviewActions.dontRelate"),
	/** Confirm storing unassigned values in a property with current name and value */ 
	unassign("DMPreviewActions.unassign"),
	
	/** No related node is to be created */ 
	dontCreateRelated("DMPreviewActions.dontCreateRelated"),
	/** Undo avoidance of creating related node */ 
	dontCreateRelatedUndo("DMPreviewActions.dontCreateRelatedUndo"),
	/** Set reference view to show element at cursor position */ 
	showElementInRefView("DMPreviewActions.showElementInRefView"),
	/** Set reference view to show candidate in cell */ 
	showCandidateInRefView("DMPreviewActions.showCandidateInRefView"),
	/** Select candidates in reference view */ 
	selectCandidatesInRefView("DMPreviewActions.selectCandidatesInRefView"),
	/** De- or activate candidate */ 
	activateAgain("DMPreviewActions.activateAgain"),

	/** Ignore given line */ 
	ignoreLine("DMPreviewActions.ignoreLine");
	
	
	/**
	 * Resource key returned by getKey; it can differ from the constant's name(), e.g. donotRelate
	 * uses "DMPreviewActions.dontRelate".
	 */
	public final String name;
	
	/**
	 * Stays null until text() is first called, so keys that are never displayed get no property.
	 */
	private StringProperty text;
	
	private I18NKeys(String name) {
		this.name = name;
	}
	
	@Override
	public String getKey() {
		return name;
	}
	
	/**
	 * Lazily creates the text property of this key and fills it with the current translation.
	 * @return the text property
	 */
	public final StringProperty text() {
		if (text == null) { 
			text = new SimpleStringProperty();
			// The property has to exist before refresh runs, so that refresh fills it with the
			// current translation.
			refresh();
		}
		return text;
	}
}
