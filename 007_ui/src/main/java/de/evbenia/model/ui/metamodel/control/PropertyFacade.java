/*
 * Holds the editing state of one property of a metamodel type as JavaFX properties, so editor
 * controls can bind to it while the PropertyDefinition changes only when update or a type edit
 * writes to it. refresh copies the definition into the properties with a guard flag set, and
 * update copies the edited values back; both need pd to be non-null. Changing the target type
 * outside refresh retypes the definition at once and remembers the type it had first, which
 * aboutToImplementChanges restores. The value formatter is built lazily from the target type and
 * fixed values, and a type change outside refresh discards it.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.facades.IFacade;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.I18NKeys;

import java.util.List;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PropertyFacade extends ManagedElement implements IFacade<PropertyDefinition> {

	public final TypeFacade type;
	
	public PropertyDefinition pd;
	
	/**
	 * Blank input is ignored. Otherwise the controller may adjust the name, and the change is
	 * dropped when the owning type already has a property facade under the adjusted name.
	 */
	public final StringProperty name = new SimpleStringProperty("") {
		@Override
		public void set(String newValue) {
			if (newValue == null || newValue.isBlank() ) {
				return;
			}
			newValue = type.controller.adaptPropertyName(newValue, PropertyFacade.this);
			if ( type.getPropFacade(newValue) != null ) return;
			super.set(newValue);
		}
	};
	
	/**
	 * True only while refresh runs; it stops targetType from writing to pd, recording origType or
	 * dropping the formatter.
	 */
	private boolean refreshing;
	
	/**
	 * Type the definition had before the first target type edit; null while no retyping is
	 * pending.
	 */
	TypeDefinition origType=null;
	
	public final ObjectProperty<TypeDefinition> targetType = new SimpleObjectProperty<>(BaseTypeFactory.getStringType()) {
		@Override
		public void set(TypeDefinition td) {
			if ( td != null && get() != td ) {
				if ( !refreshing ) {
					if (origType==null) origType = get();
					if (pd != null) { pd.setType(td); pd.resetFormatter(); }
					// When a numeric type replaces the current one while a number formatter
					// exists, its pattern is kept in pattern for the next getFormatter. For
					// example, switching integer to decimal with pattern #,##0 yields a decimal
					// NumberFormatter built with #,##0.
					if ( (td instanceof IntegerTypeDefinition || td instanceof DecimalTypeDefinition )
							&& formatter instanceof NumberFormatter )
					{
						pattern=formatter.getPattern();
					}
					// Dropping the formatter makes getFormatter build one that matches the new
					// type on next use.
					formatter = null;
				}
				super.set(td);
			}
		}
	};
	
	public final StringProperty fixValues = new SimpleStringProperty();
	
	private IEvalResultFormatter formatter;
	
	/**
	 * Reading always goes through getFormatter, so it builds a formatter if none exists. Writing
	 * blank text while no formatter exists is ignored, so no formatter is created just to hold an
	 * empty pattern; other text goes to editPattern.
	 */
	public final StringProperty format = new SimpleStringProperty() {
		@Override
		public String get() {
			return getFormatter().getVisiblePattern();
		}
		@Override
		public void set(String text) {
			if (text==null) text="";
			if ( formatter != null || !"".equals(text.trim()) ) {
				if (formatter==null) getFormatter();
				formatter.editPattern(text);
			}
		}
	};
	
	/**
	 * Pattern carried over from a replaced number formatter; getFormatter consumes it and resets
	 * it to null.
	 */
	private String pattern;
	
	/*
	 * As a cheating to preserve both
	 * "properties of properties" and
	 * "getter/setter options" some elements need twin properties 
	 */
	public final StringProperty defltHeading = new SimpleStringProperty();
	
	public final BooleanProperty copy = new SimpleBooleanProperty(true); 
	
	/**
	 * Live string view of copy, reading true or false.
	 */
	public final StringExpression copyString = StringExpression.stringExpression(copy);
	
	public final IntegerProperty unique = new SimpleIntegerProperty();
	
	/**
	 * Defaults to 1 when history capture is on, else 0; getHistKey maps 1 to yes, 2 to last and
	 * any other value to no.
	 */
	public final IntegerProperty history = new SimpleIntegerProperty(ModelHistoryManager.captureHistory ? 1 : 0);
	
	private IRuleFacade.RuleFacade dfltValue;
	
	/**
	 * get shows the path of the default value rule, or an empty string; set passes non-blank text
	 * to the rule manager and first creates the definition and rule facade if needed.
	 */
	public final StringProperty dfltValuePath = new SimpleStringProperty() {
		@Override
		public String get() {
			return dfltValue != null && dfltValue.getPath() != null ? dfltValue.getPath().toString() : "";
		}
		@Override
		public void set(String value) {
			if ( !value.isBlank() ) {
				getDfltValueFacade().getRuleManager().applyText(value);
			}
		}
	};
	
	public final StringProperty desc = new SimpleStringProperty();
	
	public final StringProperty responsible = new SimpleStringProperty();
	
	/**
	 * Cleared by refresh.
	 */
	transient boolean hidden;
	
	/**
	 * Set by refreshProtectionState when the definition's protector forbids reading.
	 */
	public boolean dontShow;
	
	public transient boolean createdInGraphicMode;

	public PropertyFacade(TypeFacade type) {
		super();
		this.type = type;
	}

	@Override
	public PropertyDefinition getElement() { return pd; }
	
	/*
	 * BINDINGS
	 */
	
	public String getName() { return name.get(); }

	public TypeDefinition getTargetType() { return targetType.get(); }
	
	public String getFixValues() { return fixValues.get(); }

	public void setFixValues(String value) { fixValues.set(value); }
		
	public String getFormat() { return format.get(); }

	public void setFormat(String value) { format.set(value); }
	
	public boolean canCopy() { return copy.get(); }

	public void setCanCopy(boolean value) { copy.set(value); }
	
	public int getHistory() { return history.get(); }

	public void setHistory(int value) { history.set(value); }

	public int getUnique() { return unique.get(); }

	public void setUnique(int value) { unique.set(value); }
	
	/**
	 * For a property with no definition yet, creates one from the owning type, the current name
	 * and the target type. When a validation manager exists, that definition becomes the
	 * validation context's default property. The rule facade is created once and reused.
	 */
	public IRuleFacade.RuleFacade getDfltValueFacade() {
		ValidationContext ctx = type.controller.vmgr != null ? type.controller.vmgr.globalContext.validationCtx : null;
		if (pd == null) {
			pd = new PropertyDefinition(type.td,getName(),getTargetType());			
		}
		if (ctx != null) ctx.defaultPd = pd;
		if (dfltValue == null) {
			NavRuleManager mgr = pd.initDfltValueMgr(ctx);
			dfltValue = new IRuleFacade.RuleFacade(mgr) {};
		}
		return dfltValue;
	}

	/*
	 * OPERATIONS
	 */
	
	public void refresh() {
		hidden = false;
		// The guard is set before targetType is assigned, so loading the stored type does not
		// count as a user edit.
		refreshing = true;
		name.set(pd.getName());
		targetType.set(pd.getType());
		defltHeading.set(pd.defltHeadline);
		desc.set(pd.info);
		responsible.set(pd.responsible);
		setFixValues(pd.getValues());
		// Runs after the type and fixed values are loaded, so a formatter built here matches them.
		getFormatter().setPattern(pd.defltFormat);
		setCanCopy(pd.copy);
		setHistory(pd.history);
		setUnique(pd.unique);
		// The default value facade is built only when the definition has a default value.
		if (pd.getDfltValue() != null) getDfltValueFacade();
		refreshProtectionState();
		refreshing = false;
	}

	public void refreshProtectionState() {
		dontShow = pd != null && pd.getProtector() != null && !pd.getProtector().isReadEnabled();
	}
	
	public void update() {
		pd.defltHeadline = defltHeading.get();
		pd.info = desc.get();
		pd.responsible =  responsible.get();
		pd.setValues(getFixValues());
		// An empty format is stored when no formatter was ever built.
		pd.setFormat(formatter != null ? formatter.getPattern() : "");
		pd.copy = canCopy();
		pd.history = getHistory();
		pd.unique = getUnique(); 

	}
	
	/**
	 * Puts back the type saved in origType and clears it; does nothing when no type change is
	 * pending.
	 */
	public void aboutToImplementChanges() {
		if (origType!= null && pd != null) {
			pd.setType(origType);
			pd.resetFormatter();
			origType = null;
		}
	}
	
	/**
	 * Any fixed values give a plain to-string formatter. Otherwise integer, decimal and date
	 * targets get number or date formatters seeded with the carried pattern, and other types a
	 * to-string formatter. The carried pattern is used at most once.
	 */
	public IEvalResultFormatter getFormatter() {
		if (formatter == null) {
			String fixValues = getFixValues();
			if (fixValues == null || fixValues.isBlank()) {
				if ( getTargetType() == BaseTypeFactory.getIntegerType() ) {
					formatter = new NumberFormatter(pattern,true,false);
				} else if ( getTargetType() == BaseTypeFactory.getDecimalType() ) {
					formatter = new NumberFormatter(pattern,false,false);
				} else if ( getTargetType() == BaseTypeFactory.getDateType() ) {
					formatter = new DateFormatter(pattern,false);
				} else {
					formatter = new ToStringFormatter(pd);
				} 
			} else {
				formatter = new ToStringFormatter(pd);
			}
			pattern=null;
		}
		return formatter;
	}

	public String getFormatForUndo() {
		return getFormatter().getPattern();
	}
	
	/**
	 * Same guard as the format setter, but calls setPattern instead of editPattern.
	 */
	public void resetFormat(String text) {
		if ( formatter != null || !"".equals(text.trim()) ) {
			if (formatter==null) getFormatter();
			formatter.setPattern(text);
		}
	}
	
	/**
	 * Position of the target type in the base type list; 0 when the type is not a base type.
	 */
	public int getTargetTypeIndex() {
		List<TypeDefinition> baseTypes = BaseTypeFactory.getBaseTypes();
		for ( int i = 0; i < baseTypes.size(); i++ ) {
			if ( baseTypes.get(i).equals(getTargetType())) return i;
		}
		return 0;
	}
	
	public boolean isNumberTarget() {
		return isIntegerTarget() || BaseTypeFactory.getDecimalType().equals(getTargetType());
	}
	
	public boolean isIntegerTarget() {
		return BaseTypeFactory.getIntegerType().equals(getTargetType());
	}
	
	public boolean isDateTarget() {
		return BaseTypeFactory.getDateType().equals(getTargetType());
	}
	
	public II18nMsg getHistKey() {
		switch ( getHistory() ) {
		case 1 : return I18NKeys.columnHistoryYes;
		case 2 : return I18NKeys.columnHistoryLast;
		default : return I18NKeys.columnHistoryNo;
		}
	}
	
	/**
	 * Returns null for any value other than 1 or 2.
	 */
	public II18nMsg getUniqueKey() {
		switch ( getUnique() ) {
		case 1 : return de.evbenia.model.I18NKeys.uniqueOptional;
		case 2 : return de.evbenia.model.I18NKeys.uniqueMandatory;
		default : return null;
		}
	}

	/**
	 * The message argument is a string expression joining type name, a dot and property name, for
	 * example Customer.email.
	 */
	public II18nMsg getDescription() {
		StringExpression name = type.name.concat(".").concat(this.name);
		return new I18NMessage(de.evbenia.model.I18NKeys.property,name);
	}
	
	@Override
	public String toString() {
		return I18NMessages.getMessage(getDescription());
	}
}
