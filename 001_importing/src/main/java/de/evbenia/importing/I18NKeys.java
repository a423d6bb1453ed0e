/*
 * Enumerates the message keys used by the import code, each constant carrying a dotted key string
 * whose prefix groups it by the class that reports it. Callers get the key through getKey and a
 * JavaFX string property through text. That property is created on the first request and then
 * filled by the inherited refresh call. Later calls return the same property object, so every
 * binding to one constant shares it.
 */
package de.evbenia.importing;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum I18NKeys implements II18nMsg {

	/**
	 * Lookups go by the string passed here, not by the constant name; dontCreateRelLabel, for
	 * instance, carries the key ending in dontCreateRelated.
	 */
	schemeFileNotFound("ImportSchemeManager.schemeFileNotFound"),
	schemeXMLProblem("ImportSchemeManager.schemeXMLProblem"),
	schemeSaveProblem("ImportSchemeManager.schemeSaveProblem"),
	emptyScheme("ImportSchemeManager.emptyScheme"),
	readingData("ImportDataManager.readingData"),
	cannotOpenFile("ImportDataManager.cannotOpenFile"),
	findElements("ImportDataManager.findElements"),
	assignElements("ImportDataManager.assignElements"),
	assignRelations("ImportDataManager.assignRelations"),
	doubleMergeCriteria("ImportDataManager.doubleMergeCriteria"),
	mergeData("ImportModelMerger.mergeData"),
	applyChanges("ImportModelMerger.applyChanges"),
	problems("ImportModelMerger.problems"),
	importError("ImportModelMerger.importError"),
	importErrorLine("ImportModelMerger.importErrorLine"),
	cannotUnrelate("ImportModelMerger.cannotUnrelate"),
	importFailed("ImportSchemeController.importFailed"),
	noData("ImportSchemeController.noData"),

	lineIsSuspect("CellStatus.lineIsSuspect"),
	lineIsIgnored("CellStatus.lineIsIgnored"),
	cutFromParent("CellStatus.cutFromParent"),
	keepExisting("CellStatus.keepExisting"),
	suspectCandidate("CellStatus.suspectCandidate"),
	emptyText("CellStatus.emptyText"),
	emptyMergeCriteria("CellStatus.emptyMergeCriteria"),
	elementWillBeCut("CellStatus.elementWillBeCut"),
	allElementsWillBeCut("CellStatus.allElementsWillBeCut"),
	allElementsAlreadyRelated("CellStatus.allElementsAlreadyRelated"),
	elementWillBeAdded("CellStatus.elementWillBeAdded"),
	newElementsWillBeIgnored("CellStatus.newElementsWillBeIgnored"),
	newElementsWillBeCreated("CellStatus.newElementsWillBeCreated"),
	dontRelate("CellStatus.dontRelate"),
	autoJoined("CellStatus.autoJoined"),
	lineElementReused("CellStatus.lineElementReused"),
	matchCandidatesNoBase("CellStatus.matchCandidatesNoBase"),
	relationWillBeReplaced("CellStatus.relationWillBeReplaced"),
	noChange("CellStatus.noChange"),
	creationOfNewIsSwitchedOff("CellStatus.creationOfNewIsSwitchedOff"),
	assignToNewlyCreatedCandidate("CellStatus.assignToNewlyCreatedCandidate"),
	assignToNewlyCreated("CellStatus.assignToNewlyCreated"),
	willOverwriteText("CellStatus.willOverwriteText"),
	matchCandidatesAvailable("CellStatus.matchCandidatesAvailable"),
	showOnlyIsSet("CellStatus.showOnlyIsSet"),
	textChangeTo("CellStatus.textChangeTo"),
	dontCreateRelLabel("CellStatus.dontCreateRelated"),
	noMatchFound("CellStatus.noMatchFound");

	/**
	 * Public and final, so it can be read directly but never reassigned; getKey returns this same
	 * value.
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
		// The property exists only once text has been asked for, and refresh runs only on that
		// first call, not on later ones.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();
		}
		return text;
	}

}
