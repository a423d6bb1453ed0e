package de.evbenia.importing.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.importing.ruleparsing.process.ImportNavRuleManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import javafx.beans.property.ObjectProperty;

/**
 * Contains a raw type mapping
 */
public class TypeMapping {
	
	/**
	 * Entity type name
	 */
	private String tdName = "";
	/**
	 * Type condition
	 */
	public String conditionPath;
	/**
	 * Assigned property mappings
	 */
	public TransactionalList<PropertyMapping> mappings = new TransactionalList<>();
	
	/**
	 * Initializes with properties that cannot be persisted
	 */
	private ImportNavRuleManager ruleMgr;
	/**
	 * Parsed type condition
	 */
	public ParsedRule condition;

	public boolean initialize(ValidationContext ctx) {
		
		if (ruleMgr==null) {
			ruleMgr = new ImportNavRuleManager(ctx);
			// On the first call, the result reflects only whether the type name resolved.
			boolean success = ruleMgr.setBaseType(tdName, false);
			
			ruleMgr.setInitialText(conditionPath);
			condition = ruleMgr.isEmpty() ? null : ruleMgr.getParsedRule();
			return success;
		}
		else if (!this.tdName.isBlank() && ruleMgr.getBaseType()==null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Retrieves property for type to be bound to
	 * @return base type property of the rule manager
	 */
	public ObjectProperty<TypeDefinition> getTypeProperty() {
		// This requires initialize to have run; otherwise ruleMgr is null.
		return (ObjectProperty<TypeDefinition>) ruleMgr.baseTd;
	}

	public TypeDefinition getType() {
		return ruleMgr.getBaseType();
	}
	
	public void setType(TypeDefinition td) {
		ruleMgr.setBaseType(td);
		// tdName is kept in step with the manager, and a null type stores "".
		tdName = td!=null? td.getName() : "";
	}

	public String getTdName() {
		return tdName;
	}

	public void setTdName(String tdName) {
		// The manager is not updated here. The name takes effect only on the first initialize.
		this.tdName = tdName;
	}
	
	public String getConditionPath() {
		return ruleMgr.getTextForSave();
	}

}
