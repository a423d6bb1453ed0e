/*
 * Defines the workbench's message keys as an enum that implements II18nMsg. Each constant stores
 * its bundle key, which getKey returns, and creates one StringProperty for its text on first use.
 */
package de.evbenia.workbench;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Message keys of the workbench. Each constant holds its bundle key, prefixed with the class that
 * reports it.
 */
public enum I18NKeys implements II18nMsg {

	mainWindowEmpty("Application.mainWindowEmpty"),
	mainWindowWithRepos("Application.mainWindowWithRepos"),
	userRepresentation("Application.userRepresentation"),
	readOnlySession("Application.readOnlySession"),
	titleWithInfo("UserInterface.titleWithInfo"),

	licenseRetrieving("LicenseDialog.licenseRetrieving"),
	licenseDialogSuccess("LicenseDialog.licenseDialogSuccess"),
	licenseDialogCouldNotRetrieve("LicenseDialog.licenseDialogCouldNotRetrieve"),
	licenseInstallLicenseFile("LicenseDialog.licenseInstallLicenseFile"),
	licenseWriteRequestFile("LicenseDialog.licenseWriteRequestFile"),
	licenseSendLicenseRequestFile("LicenseDialog.licenseSendLicenseRequestFile");

	public final String name;
	/**
	 * Each constant keeps its own property, so every caller of text() gets the same instance to
	 * bind to.
	 */
	private StringProperty text;

	private I18NKeys(String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return this.name;
	}

	@Override
	public final StringProperty text() {
		// Created lazily on the first call, and refresh() is invoked only then, after the field
		// has been assigned.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

}
