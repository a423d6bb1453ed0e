/*
 * Connects one column with one type mapping. It finds or creates the column's property mapping
 * under the base type, and mirrors the last non-base type of that mapping's path into its own
 * observable type and a local rule manager. It also supplies the proposals and commands for the
 * column's type and property editors. Property and type edits run as jobs on new threads, and the
 * displayed name follows the type, or the type mapping's temporary name, on the FX thread.
 * setPermanent decides whether the mapping is registered with the type mapping and the column.
 */
package de.evbenia.importing.ui.facades;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ManagedObjectProperty;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.transactions.SetOrCreatePropertyJob;
import de.evbenia.importing.ui.transactions.SetOrCreateRelatedTypeJob;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class PropertyMappingFacade implements IChangeListener, IRuleFacade {
	
	public final ColumnMappingFacade column;
	private final TypeMappingFacade tm;
	
	public final PropertyMapping pm; 
	public String nameToSet;
	
	/**
	 * Local rule manager holding only the editable part of the path; this facade registers as its
	 * change listener in initialize.
	 */
	private NavRuleManager ruleMgr;
	
	public PropertyFacade newProp;
	
	public final ManagedObjectProperty<TypeDefinition> type = new ManagedObjectProperty<>();
	
	/**
	 * Facade of a related type created on the fly. isNewType checks it for relation columns, and
	 * when it is set getTypeProposals adds a rename entry.
	 */
	public TypeFacade relType;
	
	public BooleanProperty useTypeTextEditor = new SimpleBooleanProperty();
	
	public DisplayNameBinding forDisplay = new DisplayNameBinding(); 
	private final InvalidationListener toFx = o -> FXRunner.runUIorLater(forDisplay::invalidate);

	public PropertyMappingFacade(ColumnMappingFacade column, TypeMappingFacade tm) {
		
		this.column = column;
		this.tm = tm;
		// The display name is recomputed whenever the type or the type mapping's temporary name
		// changes; jobs change them on other threads, the shown name follows on the FX thread.
		type.addListener(toFx);
		tm.tempName.addListener(toFx);
		ValidationContext ctx = tm.controller.getValidationCtx();
		
		// Reuses the column's mapping for the base type. A new one is only initialized, not
		// registered, so it counts as temporary until setPermanent(true).
		PropertyMapping mapping = column.mapping.pMappings.get(tm.getType());
		if (mapping == null) {
			mapping = new PropertyMapping();
			mapping.initialize(tm.tm, ctx);
		}
		pm = mapping;
		// Created before initialize, whose listener writes into it.
		ruleMgr = new NavRuleManager(ctx);
		initialize();
	}

	public ImportController getController() {
		return tm.controller;
	}
	
	@Override
	public UndoManager getUndoManager() {
		return getController();
	}

	@Override
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	/** Short access to the type mapping's base type instance (if one is defined) */
	public TypeDefinition getBaseTd() {
		return tm.getType();
	}
	
	/** Short access to the type mapping's base type facade instance (if this type is new) */
	public TypeFacade getBaseFacade() {
		return tm.getTempFacade();
	}
	
	/**
	 * True when the edited type was created during this import. It is always true for a new meta
	 * model. Otherwise, the temporary base facade (for the base column) or relType (for a relation
	 * column, whose type differs from an existing base type) must exist and match. Example: base
	 * A, column type B and relType.td B give true; with relType null the result is false.
	 */
	public boolean isNewType() {

		if (getController().getMmm().isNew) {
			return true;
		}
		
		TypeDefinition baseTd = getBaseTd(); 
		
		TypeDefinition currentType = getType();
		boolean isRelation = baseTd != null && baseTd != currentType;
		
		TypeFacade tempType = !isRelation ? getBaseFacade() : relType;
		
		if (isRelation) {
			baseTd = currentType;
		}
		
		if (tempType != null && (baseTd == null || baseTd == tempType.td)) {
			return true;
		}
		
		return false;
	}
	
	public String getFullPath() {
		return pm.getPropertyPath();
	}

	private void initialize() {
		ruleMgr.addListener(this);
		/*
		 * Follows the last non-base type of the mapping's path and adapts the local rule manager:
		 * multi-cascaded paths are taken over completely, otherwise only the last relevant segment's property.
		 */
		BindUtils.addAndRunListener(pm.getRuleManager().getLastNonBaseTDProperty(), (observable, oldValue, newValue) -> {
			TypeDefinition old = oldValue;
			TypeDefinition td = newValue;
			
			if (old == td) return;
			
			type.set(td);
			useTypeTextEditor.set(false);
			IOperand path = pm.getPath();
			if (path != null && path.isMultiCascaded()) {
				ruleMgr.setBaseType(pm.getRuleManager().getBaseType());
				ruleMgr.setInitialText(pm.getRuleManager().getText());
			} else {
				ruleMgr.setBaseType(td);
				IOperand lastSegment = path;
				lastSegment = lastSegment != null ? lastSegment.getLastRelevantSegment() : null;
				try {
					// When the last relevant segment's type is a base type, the local text becomes
					// the name of the property it resolves to; otherwise it is emptied.
					ruleMgr.setInitialText(lastSegment != null && lastSegment.getSegmentType().isBaseType()
							? lastSegment.getResultingPropDef().getName() : "");
				} catch (NullPointerException e) {
					// a flawed navigation path leaves the rule text unchanged
				}
			}
		});
		
		// Also refreshes the display when the current type is renamed.
		type.addPropertyInvalidationListener((td) -> td.name, toFx);
	}
	
	public List<PropertyMappingFacade> getSiblingList() {
		return tm.container.mappings;
	}	
	
	@Override
	public void applyEdit(String old, String current) {
		// Runs SetOrCreatePropertyJob on a new thread with this facade as context; only the old
		// text is passed as parameter.
		ExecutionEngine.runInNewThread(() -> {
			JobContext ctx = new JobContext(this);
			ctx.params = old;
			SetOrCreatePropertyJob.COMMAND.execute(ctx);
		});
	}
	
	/**
	 * When doit is true and the mapping is not yet in the type mapping, it is added there and to
	 * the column under the base type. When doit is false, it is removed from the type mapping and
	 * from the column's base-type entry. Returns whether the mapping was unregistered before the
	 * call.
	 */
	public boolean setPermanent(boolean doit) {
		boolean isTemp = !tm.tm.mappings.contains(pm);
		if (isTemp && doit) {
			tm.tm.mappings.add(pm);
			column.mapping.addPropertyMapping(tm.getType(), pm);
		} else if (!doit) {
			tm.tm.mappings.remove(pm);
			column.mapping.pMappings.remove(tm.getType());
		}
		return isTemp;
	}

	public boolean useRuleTextEditor() {
		 return getController().getMmm().isNew;
	}
	
	/**
	 * Sets td as base type unless another property is the champion.
	 * @return true, if no base type was set before and td has been set as base type
	 */
	public boolean setBaseTypeIfChampion(TypeDefinition td) {
		boolean wasEmpty = getBaseTd() == null;
		PropertyMappingFacade champion = getController().getChampionProperty();
		if (champion == null || champion == this) {
			tm.setType(td);
			// Records this facade only when it set the first base type; otherwise null is passed.
			getController().setBaseTypeProperty(wasEmpty ? this : null);
		} else {
			// another property is the champion
			return false;
		}	
		return wasEmpty;
	}
	
	public void setBaseTypeFacade(TypeFacade facade) {
		assert getBaseFacade() == null;
		tm.setTempFacade(facade);
	}
	
	public TypeDefinition getType() {
		return type.get();
	}
	
	/**
	 * Changes the type indirectly: the relation's name, or an empty text, goes into the mapping's
	 * rule manager, and the field type is then updated by the listener in initialize.
	 */
	public void setType(TypeDefinition td) {
		
		if (getType() != td) {
			
			PropertyDefinition rel = getRelation(td);
			pm.getRuleManager().setInitialText(rel != null ? rel.getName() : "");
		}
	}
	
	/**
	 * Returns the first relation of the base type that points to td. It returns null when there is
	 * no base type, when td is the base type itself, when td is null or deleted, or when nothing
	 * matches. Example: base Person with a relation employer of type Company yields employer for
	 * Company.
	 */
	public PropertyDefinition getRelation(TypeDefinition td) {
	
		TypeDefinition baseTd = getBaseTd(); 

		if (baseTd == null || td == baseTd || td == null || td.isDeleted()) return null;
		
		for (PropertyDefinition pd : baseTd.getRelations()) {
			if (pd.getType() == td) {
				return pd;
			}
		}
		return null;
	}
	
	public void registerNewType(TypeFacade type) {
		this.relType = type;
		setType(type.td);
	}
	
	public void setOrCreateType(String txt) {
		ExecutionEngine.runInNewThread(() -> {
			JobContext ctx = new JobContext(this);
			ctx.params = txt;
			SetOrCreateRelatedTypeJob.COMMAND.execute(ctx);
		});
	}
	
	public String adaptTypeName(String name, TypeDefinition type) {
		return getController().getMmm().adaptTypeName(name, type);	
	}
	
	/**
	 * Special entries are added at index 0, so the last one added comes first. The order is
	 * confirmBaseType when a temporary name exists, then new or rename, then rename again if
	 * relType is set, then the type names. Example: a blank temporary name, a non-champion column
	 * and relType set give new, rename, then the names.
	 */
	public List<String> getTypeProposals() {
		
		TypeDefinition baseTd = getBaseTd();
		TypeDefinition tempTd = getBaseFacade() != null ? getBaseFacade().td : null;
		boolean isChampionProp = getController().getChampionProperty() == this;
		
		List<String> types;
		
		/*
		 * With an existing base type that is not the temporary one and a property that is not the champion,
		 * only the base type and the types related to it are proposed.
		 */
		if (baseTd != null && tempTd != baseTd && !isChampionProp) {
			Set<String> rels = new HashSet<>();
			rels.add(baseTd.getName());
			for (PropertyDefinition pd : baseTd.propDefs) {
				TypeDefinition rtd = pd.getType(); 
				if (!rtd.isBaseType()) {
					rels.add(rtd.getName());
				}
			}
			
			types = new ArrayList<>(rels);
			Collections.sort(types);
		} else {
			types = getController().getTypes().stream().map((t) -> t.getName()).collect(Collectors.toList());
		}
		
		if (relType != null) {
			types.add(0, I18NKeys.renameTypeOnTheFly.getText());
		}
		
		types.add(0, (tm.getTempName().isBlank() && (!isChampionProp  || !tm.isNewBase()) ? I18NKeys.newTypeOnTheFly : I18NKeys.renameTypeOnTheFly).getText());
		if (!tm.getTempName().isBlank()) {
			types.add(0, I18NKeys.confirmBaseType.getText());
		}
		return types;
	}

	/**
	 * Yields the current type's name, or the temporary name while no type is set; it is refreshed
	 * by the invalidations from toFx.
	 */
	private class DisplayNameBinding extends StringBinding {

		public void bindDependencies(Observable... dependencies) {
			super.bind(dependencies);
		}
		
		@Override
		protected String computeValue() {
			TypeDefinition td = type.get();
			return td != null ? td.getName() : tm.getTempName();
		}
		
	}
	
	@Override
	public String toString() {
		return "PM-Facade: " + pm.getRuleManager().getOneLineText();
	}

}
