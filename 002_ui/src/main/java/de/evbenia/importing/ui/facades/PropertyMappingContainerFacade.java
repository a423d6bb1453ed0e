/*
 * Keeps one property mapping facade per controller column, listed in column order, for a single
 * type mapping. A listener on the controller's columns rebuilds the list inside a transaction
 * whenever they change. Facades are cached per column, so a moved column keeps its facade.
 */
package de.evbenia.importing.ui.facades;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.importing.ui.control.ImportController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;

/**
 * Container holding one property mapping facade per column of the controller, in column order.
 */
public class PropertyMappingContainerFacade {
	
	public final ImportController controller;
	private TypeMappingFacade tm;
	/**
	 * Cache of facades by column; entries stay after their column is removed, until dispose.
	 */
	private final Map<ColumnMappingFacade, PropertyMappingFacade> mappingsMap = new HashMap<>(); 
	public final TransactionalList<PropertyMappingFacade> mappings = new TransactionalList<>();
	
	public PropertyMappingContainerFacade(ImportController controller, TypeMappingFacade tm) {
		this.controller = controller;
	    this.tm = tm;
		// Runs the rebuild once right away, so the list is filled on construction.
		BindUtils.addAndRunListener(controller.columns, columnsListener);
	}
	
	private InvalidationListener columnsListener = (o) -> adaptColumnSequence();
	
	/**
	 * Rebuilds the mappings in the current column order, reusing already created facades.
	 */
	private void adaptColumnSequence() {
		
		mappings.startTransaction(); // transactional undo support
		
		List<PropertyMappingFacade> temp = new ArrayList<>(mappings);
		mappings.clear();
		for (ColumnMappingFacade column : controller.columns) {
			PropertyMappingFacade pm = mappingsMap.get(column);
			if (pm == null) {
				pm = new PropertyMappingFacade(column, tm);
				mappingsMap.put(column, pm);
			}
			temp.remove(pm);
			mappings.add(pm);
		}
		mappings.commitTransaction();
	}
	
	/**
	 * Detaches from the columns first, so later column changes no longer rebuild the list.
	 */
	public void dispose() {
		controller.columns.removeListener(columnsListener);
		mappingsMap.clear();
		mappings.clear();
	}
	
}
