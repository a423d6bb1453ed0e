package de.evbenia.forms.ui.config.control.facades;

import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.forms.ui.config.control.FormConfigController;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.GeneralRuleObservables;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

/**
 * This facade represents a ruled JavaFX node
 * 
 * All RuledNodeFacades in a configuration form a tree similar to the controls
 * in the form. This tree is used for building rule text, formatting scoped 
 * variables etc.
 * 
 */
public class RuledNodeFacade
		implements IRuleFacade, GeneralRuleObservables.IRuleScopeArea, IChangeListener {

	/**
	 * The parent facade
	 */
	public final RuledNodeFacade parent;
	/**
	 * The {@link NavRuleManager} that is used to create and maintain a nav rule
	 * text for the {@link IRuleBasedNode} which is connected to this facade.
	 */
	private NavRuleManager ruleMgr;
	/**
	 * Is this RuledNode editable?
	 */
	private BooleanProperty editEnabled = new SimpleBooleanProperty(true);
	/**
	 * Should this RuledNode not be shown in the property inspector of the sb editor?
	 */
	private BooleanProperty dontShow = new SimpleBooleanProperty();
	/**
	 * Is this RuledNode manual editable. (editEnabled &&! dontShow)
	 */
	public final BooleanBinding editable = editEnabled.and(dontShow.not());
	/**
	 * The formatter for this RuledNode
	 */
	public IEvalResultFormatter formatter;
	/**
	 * formatting-option: Should 0 interpreted as no value?
	 */
	public boolean no0Values;
	/**
	 * The FormConfigController
	 */
	public FormConfigController controller;

	/**
	 * The constructor 
	 * @param parent - facade
	 */
	public RuledNodeFacade(final RuledNodeFacade parent) {
		this.parent = parent;

		ruleMgr = new NavRuleManager(null);

		if (parent != null) {
			// Each child shares its parent's rule context through a one-way binding, so the
			// child's context cannot be set on its own while the binding holds.
			ruleMgr.ctx.bind(parent.ruleMgr.ctx);
		}

		if (parent != null) {
			// The base type always follows the parent's resulting type. This is why setBaseType
			// must not be used on a facade that has a parent.
			ruleMgr.baseTd
					.bind((ObservableValue) parent.getRuleManager().getResultingTdProp());
		}

		// Each facade registers its own listener, so a metamodel change on any facade in the tree
		// triggers a persist.
		ruleMgr.mmChangeTrigger.addListener(mmChangeListener);
	}


	/**
	 * @return the rule manager of this facade
	 */
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	/** 
	 * @return true if the RuledNode should not be shown in the SB manual editor
	 */
	public boolean dontShow() {
		return dontShow.get();
	}

	/** 
	 * Set the dontShow property.
	 * @param dontShow - boolean
	 */
	public void setDontShow(final boolean dontShow) {
		this.dontShow.set(dontShow);
	}

	/**
	 * @return the editable property
	 */
	public BooleanBinding editableProperty() {
		return editable;
	}

	/** 
	 * @param td - the base type definition of this facade's rule NavRule
	 * 
	 * Set the base Type of the NavRuleManager. 
	 * Since a RuledNodeFacade is responsible to represent 'same base Type'
	 * for its NavRuleManager and the associated IRuleBasedNode, it is 
	 * connected to the parent facade, which in turn has return type of the 
	 * NavRuleManager of its IRuleBasedNode as it' base type of the NavRuleManager  
	 * 
	 * Therefore. setting the base type directly is not allowed
	 */
	public void setBaseType(final TypeDefinition td) {
		// This only fails when assertions are enabled. Otherwise the call does nothing.
		assert (false) : "Setting a base type is not allowed, "
				+ "since it is bound to the parent";

	}


	/**
	 * Apply possible changes in the text of the {@link NavRuleManager} 
	 * which is associated to this RuledNode
	 * 
	 * Is currently not implemented
	 * 
	 * @param old		-	the old text
	 * @param current	-	the new text
	 */
	@Override
	public void applyEdit(final String old, final String current) {

	}


	/**
	 * @return no undo manager
	 */
	public UndoManager getUndoManager() {
		return null;
	}

	/**
	 * Find a FormConfigController via parental search.
	 * @return the FormConfigController.
	 */
	private FormConfigController getController() {
		// The nearest controller up the parent chain wins. The result is null if no facade in the
		// chain has one set.
		return controller != null ? controller
				: (parent != null ? parent.getController() : null);
	}

	/**
	 * On metamodel changes this listener persists the form description via
	 * the FormConfigController of this facade or of a parent facade.
	 */
	private ChangeTrigger.Listener<Void> mmChangeListener = 
			new ChangeTrigger.Listener<Void>() {
		@Override
		public void changed(final ChangeTrigger<Void> v) {
			FormConfigController formController = getController();
			
			// Without any controller in the chain, metamodel changes are not persisted.
			if (formController != null) {
				formController.persistFormDescription();
			}	
		}
	};
	
	
	/**
	 * Does nothing.
	 */
	public void refresh() {
		
	}
	
	/**
	 * Creates the formatter lazily from the resulting type of the path.
	 * @return the formatter
	 */	
	public IEvalResultFormatter getFormatter() {
		// The formatter is built once and cached. Later changes to the path type or to no0Values
		// are not picked up unless the formatter field is reset to null.
		if (formatter == null) {
			IOperand path = getPath();
			TypeDefinition td = path != null ? path.getResultingType() : null;			
			PropertyDefinition pd = path != null ?
					path.getResultingPropDef() : null;

			// A property with a value list takes precedence over every type-based formatter.
			if (pd != null && pd.hasValues()) {
				formatter = new ToStringFormatter(pd);
			} else {
				// Types are compared by identity, so td must be the very instance returned by
				// BaseTypeFactory.
				if (td == BaseTypeFactory.getIntegerType()) {
					// The integer and decimal formatters differ only in their second constructor
					// argument.
					formatter = new NumberFormatter(null, true, false);					
				} else if (td ==  BaseTypeFactory.getDecimalType()) {
					formatter = new NumberFormatter(null, false, false);					
				} else if (td == BaseTypeFactory.getDateType()) {
					formatter = new DateFormatter(null, false);
				} else {
					formatter = new ToStringFormatter(null);
				}
			}

			if (pd != null) {
				// Whichever formatter was chosen above gets the property's own formatter as its
				// parent.
				formatter.setParent(pd.getFormatter());
			}

			// no0Values only affects number formatters. Other formatters ignore it.
			if (formatter instanceof NumberFormatter) {
				((NumberFormatter) formatter).setNo0Values(no0Values);
			}
		}

		return formatter;
	}
	
	/**
	 * @return the resulting TD of this facade
	 */
	public TypeDefinition getTd() {
		return ruleMgr.getLastNonBaseTDProperty().get();
	}

	/**
	 * @return a string representation of the facade.
	 */
	@Override
	public String toString() {
		return "RuledNodeFacade: " + getTextAsIs();
	}
}
