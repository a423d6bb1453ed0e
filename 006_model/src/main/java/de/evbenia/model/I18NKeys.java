/*
 * Message keys of the model, each tied to the class that reports it. A constant's text() builds
 * its StringProperty on the first request and calls refresh() once right after that. Because a
 * constant is a single instance, every caller of text() on one key gets the same property.
 */
package de.evbenia.model;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Message keys of the model. Each constant holds its bundle key, prefixed with the class that
 * reports it.
 */
public enum I18NKeys implements II18nMsg {

	stringType("BaseTypeFactory.stringType"),
	integerType("BaseTypeFactory.integerType"),
	decimalType("BaseTypeFactory.decimalType"),
	booleanType("BaseTypeFactory.booleanType"),
	dateType("BaseTypeFactory.dateType"),
	imageType("BaseTypeFactory.imageType"),
	firstType("MetaModelManager.firstType"),
	firstProperty("MetaModelManager.firstProperty"),
	property("PropertyDefinition.property"),
	relation("PropertyDefinition.relation"),
	uniqueOptional("PropertyDefinition.uniqueOptional"),
	uniqueMandatory("PropertyDefinition.uniqueMandatory"),

	notUnique("PropertyHandler.notUnique"),
	valueRequired("PropertyHandler.valueRequired"),
	elementData("ModelKernelManager.elementData"),
	historyData("DataHistoryPersistor.historyData"),
	variables("VariablesManager.variables");

	/**
	 * This field hides Enum.name(): it holds the bundle key, e.g. "PropertyHandler.notUnique",
	 * while name() gives "notUnique".
	 */
	public final String name;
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
		// The property is created only on the first call; later calls return the same one without
		// calling refresh() again.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}
}
