package de.evbenia.importing.ui.control;

import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.facades.PropertyMappingContainerFacade;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;

import java.util.HashMap;
import java.util.Map;

/**
 * Transaction context for the actions after switching the 'use headings' button.
 */
public class UseFirstRowCollector extends CreateMMElementsCollector {
	
	/**
	 * Being a CreateMMElementsCollector, any types and properties registered here are removed on
	 * undo and restored on redo.
	 */
	public PropertyMappingContainerFacade container;
	public LineWrapper firstRow;
	
	/** Cached paths per property mapping */
	public Map<PropertyMappingFacade, String> pathCache = new HashMap<>();

	/** Current activation state */
	public boolean switchedOn;
}
