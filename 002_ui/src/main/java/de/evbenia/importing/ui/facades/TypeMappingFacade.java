/*
 * Wraps a type mapping and owns the container of property mapping facades for its columns. When no
 * type mapping is given, it creates one, initializes it and sets it to the meta model's single
 * type. Besides the base type, it tracks a temporary type facade whose name is published in
 * tempName while no base type is set.
 */
package de.evbenia.importing.ui.facades;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

/**
 * Intermediate description, being created to hold the content of a type mapping.
 */
public class TypeMappingFacade extends ManagedElement implements IChangeListener {

	public final ImportController controller;
	public final TypeMapping tm;
	public final PropertyMappingContainerFacade container;
	private TypeFacade tempFacade;

	public StringProperty tempName = new SimpleStringProperty("");
	
	public TypeMappingFacade(ImportController controller, TypeMapping tm) {
		this.controller = controller;
		if (tm != null) {
			this.tm = tm;
		} else{
			this.tm = new TypeMapping();
			this.tm.initialize(controller.getValidationCtx());
			this.tm.setType(controller.getMmm().getSingleType());
		}
		container = new PropertyMappingContainerFacade(controller, this);
	}
	
	public void dispose() {
		container.dispose();
	}

	public TypeDefinition getType() {
		return tm.getType();
	}
	
	public void setType(TypeDefinition td) {
		TypeDefinition old = tm.getType();
		tm.setType(td);
		// The columns find their mappings under the new base type.
		for (PropertyMappingFacade pm : container.mappings)
			if (pm.column.mapping.pMappings.remove(old, pm.pm)) pm.column.mapping.pMappings.put(td, pm.pm);
		// The temporary name is shown only while no base type exists. Example: after a temporary
		// facade named X is registered, setting null gives X, and any non-null type gives an empty
		// name.
		tempName.set(
			td != null ? "" : tempFacade != null ? tempFacade.getName() : ""
		);
	}
	
	public String getTempName() {
		return tempName.get();
	}
	
	public TypeFacade getTempFacade() {
		return tempFacade;
	}
	
	public boolean isNewBase() {
		TypeDefinition baseTd = getType();
		// True only when a base type exists and it is the temporary facade's type.
		return baseTd != null && tempFacade != null && getType() == tempFacade.td;
	}
	
	public void setTempFacade(TypeFacade facade) {
		assert tempFacade == null;
		// Must be called at most once. The name listener runs immediately, and when the facade
		// becomes deleted the temporary name is cleared.
		BindUtils.addAndRunListener(facade.name, (ChangeListener<? super String>) (observable, oldName, name) -> tempName.set(getType() == null ? name : ""));
		facade.deletedProp().addListener((observable, oldDeleted, deleted) -> tempName.set(deleted ? "" : getType() == null ? facade.getName() : "")); 
		tempFacade = facade;
	}
	
	@Override
	public void applyEdit(String old, String current) {	
	}
	
	public String toString() {
		return "TM: " + tm.getTdName();
	}
}
