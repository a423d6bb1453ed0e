/*
 * Collects meta-model types and properties created during a transaction. Undo takes them out of
 * the meta model and out of their owning types, and redo puts them back, each time alongside the
 * base collector's own undo and redo. The undone flag records which state applies. mm must be set
 * before undo or redo, because types are removed from and added to its list.
 */
package de.evbenia.importing.ui.control;

import de.evbenia.core.commands.TransactionsCollector;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashSet;
import java.util.Set;

/**
 * Context for Scheme building transactions, capable of garbage collecting when undone.
 * Allows removing created types and properties as if they were not existent.
 */
public class CreateMMElementsCollector extends TransactionsCollector { 
	private Set<TypeDefinition> types = new HashSet<>();
	private Set<PropertyDefinition> props = new HashSet<>();
	
	public MetaModel mm;
	
	public boolean undone;
	
	public void addType(TypeDefinition td) {
		types.add(td);
	}
	
	public void addProperty(PropertyDefinition pd) {
		props.add(pd);
	}
	
	@Override
	public void undo() {
		undone = true;
		for (PropertyDefinition pd : props) {
			pd.getOwner().propDefs.remove(pd);
		}
		for (TypeDefinition td : types) {
			mm.types.remove(td);
		}
		super.undo();
	}
	
	@Override
	public void redo() {
		undone = false;
		for (PropertyDefinition pd : props) {
			pd.getOwner().propDefs.add(pd);
		}
		for (TypeDefinition td : types) {
			mm.types.add(td);
		}
		super.redo();
	}
}
