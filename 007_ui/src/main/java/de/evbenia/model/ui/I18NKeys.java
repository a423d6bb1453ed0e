/*
 * Enum of message keys for the model UI. Each constant keeps its resource key, which getKey
 * returns, and builds its text property only when text() is first called.
 */
package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Message keys of the model UI; each constant carries the resource key used for translation
 * lookup.
 */
public enum I18NKeys implements II18nMsg {

	/**
	 * Each key starts with the name of the class or dialog that uses it, followed by a dot; the
	 * blank lines group the keys by that prefix.
	 */
	multiUser("MMEditorController.multiUser"),
	confirmMMChanges("MMEditorController.confirmMMChanges"),
	denyMMChanges("MMEditorController.denyMMChanges"),
	implementChangesTask("MMEditorController.implementChangesTask"),
	activateRulesTask("MetaModelModifier.activateRulesTask"),
	removeUserTypeTask("MetaModelModifier.removeUserTypeTask"),
	convertPropertyTypeTask("MetaModelModifier.convertPropertyTypeTask"),
	newTypeName("CreateNewMMTypeTransaction.newTypeName"),

	columnCopyNo("MetaModelTypeDialog.columnCopyNo"),
	columnCopyYes("MetaModelTypeDialog.columnCopyYes"),
	columnHistoryNo("MetaModelTypeDialog.columnHistoryNo"),
	columnHistoryYes("MetaModelTypeDialog.columnHistoryYes"),
	columnHistoryLast("MetaModelTypeDialog.columnHistoryLast"),

	loadHistoryTask("DataHistoryDialog.loadHistoryTask"),

	navRuleTitle("NavRuleProposalDialog.title"),
	navRuleAllTypesTitle("NavRuleProposalDialog.allTypesTitle");

	public final String name;

	private StringProperty text;

	private I18NKeys(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}

	@Override
	public final StringProperty text() {
		// The property is created on the first call and refresh() then runs once for it. Later
		// calls return that same instance and do not call refresh() again.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
