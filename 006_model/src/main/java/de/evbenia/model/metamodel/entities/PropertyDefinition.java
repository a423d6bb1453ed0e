package de.evbenia.model.metamodel.entities;

import de.evbenia.core.accessControl.IProtectedUnit;
import de.evbenia.core.accessControl.IProtector;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IPrimitiveElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A PropertyDefinition instance describes the interface of an object.
 * The PropertyDefinition may contain information of:
 * <ul>
 * 	<li>type such as string, integer or a reference on a different object.</li>
 *  <li>typeRef such as the referenced type in case of a reference.</li>
 *  <li>a formatter specifying the format in evaluations</li>
 *  <li>.. and much more details </li>
 * </ul>
 */
public class PropertyDefinition extends ManagedElement implements IProtectedUnit, Comparable<PropertyDefinition> {
	
	/**
	 * Possible values for property copy.
	 */
	private static String[] TO_COPY = {"", "no", "yes"};
	
	/**
	 * Possible values for property capture history.
	 */
	private static String[] TO_HISTORY = {"", "no", "yes", "lastOnly"};
	
	/**
	 * No history is captured for the property.
	 */
	public static final int HIST_NO = 0;
	/**
	 * History is captured for the property.
	 */
	public static final int HIST_YES = 1;
	/**
	 * Only the last value is captured for the property.
	 */
	public static final int HIST_LAST = 2;

	/**
	 * Indexed by NOT_UNIQUE, UNIQUE_OPTIONAL and UNIQUE_MANDATORY, in that order.
	 */
	private static final String[] UNIQUE_TEXTS = {"", "optional", "mandatory"};
	/**
	 * No unique property.
	 */
	public static final int NOT_UNIQUE = 0;
	/**
	 * Optional unique property.
	 */
	public static final int UNIQUE_OPTIONAL = 1;
	/**
	 * Mandatory unique property.
	 */
	public static final int UNIQUE_MANDATORY = 2;

	/**
	 * Indexed by the unique constants; there is no message for NOT_UNIQUE.
	 */
	public static final II18nMsg[] UNIQUE_KEYS = {null, I18NKeys.uniqueOptional, I18NKeys.uniqueMandatory};

	/**
	 * ID for persistence.
	 */
	public int id;
	/**
	 * Name property for TableView.
	 */
	public StringProperty nameProperty = new SimpleStringProperty(); 
	/**
	 * name of referenced type.
	 */
	public String  typeRef;
	/**
	 * This member is for both pointers to the host and owner type.
	 * In the former case 'type' always points to {@link #owner}.
	 */
	private TypeDefinition  owner;
	/**
	 * Reference to type after loading/determining the types.
	 */
	private TypeDefinition  type;
	/**
	 * Reference to the reverse property.
	 */
	public PropertyDefinition reverse;
	/**
	 * Multiple valued.
	 */
	private boolean  toMany;
	/**
	 * Property is copied when "paste property values" is selected.
	 */
	public boolean copy; 
	/**
	 * Target value history capturing mode, see constants HIST_.
	 */
	public int  history = ModelHistoryManager.captureHistory ? HIST_YES : HIST_NO;
	/**
	 * Mode for making a property unique {@link #NOT_UNIQUE}, {@link #UNIQUE_OPTIONAL},
	 * {@link #UNIQUE_MANDATORY}.
	 */
	public int unique;
	/**
	 * Value strings as comma separated list, as entered by modelers
	 */
	private String  values;
	/**
	 * Derived from #values.
	 */
	private List<String> valueList;

	/**
	 * Format pattern supposed to be used as default for user interface.
	 */
	public String defltFormat;
	/**
	 * Default head line for report pivot UI.  
	 */
	public String defltHeadline;
	/**
	 * Information about the purpose and meaning of the property to be shown as tooltip.
	 */
	public String info;
	/**
	 * Address details of the modeler responsible for the property. 
	 */
	public String responsible;
	/**
	 * If true, the property is interpreted as the primary caption
	 * or name for entities of this type.
	 */
	public boolean primary;
	/**
	 * Standard value rule, see {@link #initDfltValueMgr(ValidationContext)}.
	 */
	public NavRuleManager   dfltValueRuleMgr;
	/**
	 * Textual specification of standard value.
	 */
	private String  dfltValue;
	/**
	 * Deferred determination of {@link #formatter}, see {@link #getFormatter()} or {@link #setFormat(String)}.
	 */
	private IEvalResultFormatter formatter;
	/**
	 * Protector instance loaded on deployment.
	 */
	private IProtector protector;
	/**
	 * Mode for copying property, see {@link #setCopy(String)}.
	 */
	public int copyMode;
	
	/**
	 * Empty constructor for persistency.
	 */
	public PropertyDefinition() {
	}

	/**
	 * Basic constructor for UI.
	 * For such instances {@link #type} is  null
	 * {@link #owner} references the TypeDefiniton object.
	 * @param parent Type defining the property, may reference a type for programmatic properties.
	 */
	public PropertyDefinition(TypeDefinition parent) {
		owner = parent;
	}	

	/**
	 * Fully initialized constructor.
	 * For such instances {@link #type} is also not null.
	 * @param parent Owning type.
	 * @param name Property name.
	 * @param type Property type.
	 */
	public PropertyDefinition(TypeDefinition parent, String name, TypeDefinition type) {
		// Registers with the owner before name and type are set, so parent must be non-null.
		// setType then derives copy from the empty copy mode.
		owner = parent;
		owner.addPropDef(this);
		if (name != null) {
			nameProperty.set(name);
		}
		setType(type);
	}

	/**
	 * Gives access to access related logic of this property
	 * instance.
	 * @return Protector instance referenced from this property.
	 */
	public IProtector getProtector() {
		return protector;
	}

	/**
	 * Sets new access related logic for this property
	 * instance.
	 * @param protector Protector instance to be referenced.
	 */
	public void setProtector(IProtector protector) {
		this.protector = protector;
	}

	/**
	 * Returns the property name.
	 * @return Property name.
	 */
	public String getName() {
		return nameProperty.get(); 
	}

	/**
	 * Returns the fully qualified property route,
	 * i.e. typename and property name concatenated
	 * with a dot.
	 * @return Fully qualified property route.
	 */
	public String getPropName() {
		// Needs a non-null owner.
		return owner.getName() + "." + getName();
	}

	/**
	 * Sets the new property name.
	 * In case of renaming, the model framework must not be called 
	 * because type and property is meant.
	 * @param name Name of the property.
	 */
	public void setName(String name) {
		nameProperty.set(name);
	}

	/**
	 * Access to the hosting entity type.
	 * The property name is unique within the type.
	 * @return type
	 */
	public TypeDefinition getOwner() {
		return owner;
	}

	/**
	 * Sets a new owner for this property.
	 * Links to the owner in other places of the metamodel must be
	 * adapted by calling a method in the framework.
	 * In addition the base type. for rule building is set.
	 * @param parent New owner to be referenced.
	 */
	public void setOwner(TypeDefinition parent) {
		this.owner = parent;
		// Keeps the default value rule resolving against the new owner; the owner's property list
		// is not changed here.
		if (dfltValueRuleMgr != null) {
			dfltValueRuleMgr.setBaseType(parent);
		}
	}

	/**
	 * Raw type name for table view.
	 * @return Type name.
	 */
	public String getTypeRef() {
		// Before the type is resolved, the raw typeRef name is shown.
		return type != null ? type.getName() : typeRef;
	}

	public TypeDefinition getType() {
		return type;
	}

	/**
	 * Sets new type for this property.
	 * Also the copy flag is set depending on the kind of property.
	 * @param type New type referenced from this property.
	 */
	public void setType(TypeDefinition type) {
		this.type = type;
		// An empty copy mode (copyMode == 0) means copy for base types and no copy for references.
		// "no" turns copying off only for base types, and "yes" turns it on only for references.
		// Because copy is only recomputed here, setCopy must run before setType to take effect.
		copy = type != null && type.isBaseType() ? (copyMode != 1) : (copyMode == 2);
	}

	/**
	 * Converts property {@link #copy} field into corresponding
	 * {@link String}.
	 * @return String representing property copy
	 */
	public String getCopy() {
		// Maps the kind's own default back to "": for base types copy gives "" and no copy gives
		// "no"; for references copy gives "yes". Needs a non-null type.
		if (type.isBaseType()) {
			return copy ? TO_COPY[0] : TO_COPY[1];
		} else {
			return copy ? TO_COPY[2] : TO_COPY[0];
		}
	}

	/**
	 * Extracts property copy from {@link String} representing property copy
	 * and sets {@link #copyMode} accordingly.
	 * @param copy String representing property copy
	 */
	public void setCopy(String copy) {
		// An unknown string leaves copyMode unchanged; copy itself is only updated by the next
		// setType.
		if (TO_COPY[0].equals(copy)) {
			copyMode = 0;
		} else if (TO_COPY[1].equals(copy)) {
			copyMode = 1;
		} else if (TO_COPY[2].equals(copy)) {
			copyMode = 2;
		}
	}

	/**
	 * Converts property {@link #history} field into corresponding
	 * String.
	 * @return String representing property history mode.
	 */
	public String getHistory() {
		if (ModelHistoryManager.captureHistory) {
			// history + 1 maps HIST_NO, HIST_YES and HIST_LAST to "no", "yes" and "lastOnly". The
			// mode equal to the global default (HIST_YES when capturing, HIST_NO otherwise) is
			// written as "".
			return TO_HISTORY[(history == HIST_NO || history == HIST_LAST) ? history + 1 : 0];
		} else {
			return TO_HISTORY[(history == HIST_YES || history == HIST_LAST) ? history + 1 : 0];
		}
	}

	/**
	 * Extracts property history from {@link String} representing property history
	 * and sets {@link #history} accordingly.
	 * @param history String representing property history mode.
	 */
	public void setHistory(String history) {
		// An empty or unknown string leaves history unchanged, so the default from the field
		// initializer stays in place.
		if (TO_HISTORY[1].equals(history)) {
			this.history = HIST_NO;
		} else if (TO_HISTORY[2].equals(history)) {
			this.history = HIST_YES;
		} else if (TO_HISTORY[3].equals(history)) {
			this.history = HIST_LAST;
		}
	}

	/**
	 * Converts property {@link #unique} value into corresponding
	 * String.
	 * @return String representing property unique mode.
	 */
	public String getUnique() {
		// Non-base types always report "", whatever unique holds; unique must be 0 to 2.
		return UNIQUE_TEXTS[type != null && type.isBaseType() ? unique : NOT_UNIQUE];
	}
	
	/**
	 * Sets property {@link #unique} from its corresponding
	 * String.
	 */
	public void setUnique(String uniqueString) {
		if (UNIQUE_TEXTS[NOT_UNIQUE].equals(uniqueString)) {
			unique = NOT_UNIQUE;
		} else if (UNIQUE_TEXTS[UNIQUE_OPTIONAL].equals(uniqueString)) {
			unique = UNIQUE_OPTIONAL;
		} else if (UNIQUE_TEXTS[UNIQUE_MANDATORY].equals(uniqueString)) {
			unique = UNIQUE_MANDATORY;
		}
	}

	/**
	 * Sets up a rule manager for default values.
	 * @param ctx Context providing implementations of rule elements.
	 * @return Rule manager for default values.
	 */
	public NavRuleManager initDfltValueMgr(ValidationContext ctx) {
		// The manager is created and registered with the context only once, and its listener keeps
		// dfltValue in sync with edited rule text. Base type and text are refreshed on every call
		// to pick up owner and text changes.
		if (dfltValueRuleMgr == null) {
			dfltValueRuleMgr = new NavRuleManager(ctx);
			dfltValueRuleMgr.addListener((old, current) -> {
				dfltValue = current;
			});
			ctx.registerRuleMgr(dfltValueRuleMgr);
		}
		dfltValueRuleMgr.setBaseType(owner);
		dfltValueRuleMgr.setInitialText(dfltValue);
		return dfltValueRuleMgr;
	}

	/**
	 * Returns a textual rule for the standard value.
	 * @return Textual rule for the standard value.
	 */
	public String getDfltValue() {
		return dfltValue;
	}
	
	/**
	 * Sets a new rule for determination of the standard value.
	 * @param dfltValue New value to be set.
	 */
	public void setDfltValue(String dfltValue) {
		this.dfltValue = dfltValue;
		// Keeps an existing rule manager showing the new text.
		if (dfltValueRuleMgr != null) {
			dfltValueRuleMgr.setInitialText(dfltValue);
		}
	}

	public boolean isToMany() {
		return toMany;
	}

	public void setToMany(boolean toMany) {
		this.toMany = toMany;
	}

	public boolean isPointingToADependentType() {
		// True when the target type is hosted by this property's owner.
		if (type != null && type.hostType == owner) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPointingToTheHostingType() {
		if (owner != null && owner.hostType == type) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCascading() {
		// True when the property points back to its own owner type.
		if (owner != null && owner == type) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Provides formatter for this property's type.
	 * In case of controlled values (pick lists) ToStringFormatter instance is provided.
	 * @return Formatter to be used for this property.
	 */
	public IEvalResultFormatter getFormatter() {
		return getFormatter(false);
	}

	/**
	 * Provides formatter for this property's type.
	 * @param forEdit Indicates that the formater will be use to convert content into string
	 * to be shown in an editor. In such cases, the pattern might differ from what is used from ourput.
	 * @return Formatter to be used for this property.
	 */
	public IEvalResultFormatter getFormatter(boolean forEdit) {
		// The formatter is created once and cached. forEdit only matters at creation, and value
		// lists take precedence over the numeric and date types.
		if (formatter == null) {
			if (hasValues()) {
				formatter = new ToStringFormatter(this);
			} else if (type == BaseTypeFactory.getIntegerType()) {
				formatter = new NumberFormatter(defltFormat, true, false);
			} else if (type == BaseTypeFactory.getDecimalType()) {
				formatter = new NumberFormatter(defltFormat, false, false);
			} else if (type == BaseTypeFactory.getDateType()) {
				// The formatter from DateFormatter.getDefault() is used only for output; editing
				// gets its own instance.
				if (DateUtil.isDefaultFormat(defltFormat) && !forEdit) {
					formatter = DateFormatter.getDefault();
				} else {
					formatter = new DateFormatter(defltFormat, false);
				}
			} else {
				formatter = new ToStringFormatter(this);
			}
		}
		return formatter;
	}

	/**
	 * Sets default format pattern.
	 * Determines the default formatter for this property.
	 * In case of value lists a ToStringFormatter is used. 
	 * @param pattern Format pattern to be set.
	 */
	public void setFormat(String pattern) {
		defltFormat = pattern; 
		// new instance required in case of changed type
		if (formatter != null && (
				(type == BaseTypeFactory.getIntegerType() &&     (!(formatter instanceof NumberFormatter) || !((NumberFormatter) formatter).isInteger())) ||
				(type == BaseTypeFactory.getDecimalType() &&     (!(formatter instanceof NumberFormatter) || ((NumberFormatter) formatter).isInteger())) ||
				(type == BaseTypeFactory.getDateType() &&        (!(formatter instanceof DateFormatter)   || ((DateFormatter) formatter).isGoodFormat(defltFormat)))
				)) {
			formatter = null;
		}
		// Passing true ensures a date type gets its own DateFormatter here instead of the one from
		// DateFormatter.getDefault(), before the pattern is set on it.
		getFormatter(true).setPattern(pattern);
	}

	/**
	 * Forces generation of a new formatter instance ({@link #getFormatter()}.
	 */
	public void resetFormatter() {
		formatter = null;
	}

	/**
	 * Provides access to the raw content of the values field.
	 * @return The raw content of the values field.
	 */
	public String getValues() {
		return values;
	}

	/**
	 * Determines whether for this property values are set.
	 * @return True, if values are specified for this property, False otherwise.
	 */
	public boolean hasValues() {
		if (values != null && !values.isBlank()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets new content for the values field.
	 * The derived list of values is reset as well.
	 * @param values New content for the values field.
	 */
	public void setValues(String values) {
		// null is stored as "", and the cached list is cleared so getValuesList parses again.
		this.values = values != null ? values.trim() : "";
		this.valueList = null;
	}

	/**
	 * The instance variable #values contains values separated by comma.
	 * In this method, the content is split into a list-based construct.
	 * @return List representation of {@link #values}.
	 */
	public List<String> getValuesList() {
		// Parses the comma or CRLF separated list once and caches it until setValues clears it; a
		// blank field yields null. A part starting with a quote opens a quoted value, and
		// following parts are joined back with "," until a part containing a quote closes it. For
		// example a,"b,c",d gives [a, b,c, d].
		if (values != null && !"".equals(values.trim()) && valueList == null) {
			String[] parts = values.split("," + "|" + StringUtil.CRLF);
			valueList = new ArrayList<String>();
			String cache = "";
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i].trim();
				if (cache.isEmpty() && part.startsWith("\"")) {
					cache += parts[i].substring(parts[i].indexOf("\"") + 1);
					int pos = cache.lastIndexOf("\"");
					if (pos >= 0) {
						valueList.add(cache.substring(0, pos));
						cache = "";
					}
				} else if (!cache.isEmpty()) {
					if (part.contains("\"")) {
						cache += "," + parts[i].substring(0, parts[i].indexOf("\""));
						valueList.add(cache);
						cache = "";
					} else {
						cache += "," + parts[i];												
					}
				} else {
					valueList.add(part);
				}
			}
			// String.split drops trailing empty parts, so a trailing comma is restored here as an
			// empty entry. For example "x,y," gives [x, y, ""], which lets null or "" be accepted
			// as a member.
			if (values.trim().endsWith(",") && !valueList.get(valueList.size() - 1).isEmpty()) {
				valueList.add("");
			}
			// A boolean list needs an entry at index 1 for true, so a single entry gets "" added
			// as the second.
			if (type == BaseTypeFactory.getBooleanType() && valueList.size() == 1) {
				valueList.add("");
			}
		}
		return valueList;
	}

	/**
	 * The method changes value information, and maybe sign of received values,
	 * in those cases in which the property defines a fix value list (see {@link #values}).
	 * null is only accepted if the list contains "" as value.
	 * The list index is used as value on operations with numbers.
	 * The boolean values "false" is replaced by the first, and "true" by the second entry.
	 * If the received value is string-based then the concatenated elements of {@value #values}
	 * are compared if no direct member of {@value #values} is matching.
	 * @param value Value to be checked and adapted according to #values
	 * @return Created element if the given value matches members of {@link #values}.
	 * @throws EvaluationException Thrown if value does not match {@link #values} members.
	 */
	public IFieldEntry adaptValue(Object value) throws EvaluationException {
		List<String> values = getValuesList();
		// Without a value list, and for controlled path types, string input for non-string types
		// is parsed by the formatter first. Decimal and date lists skip the member checks below.
		if (values == null || values.isEmpty() || type instanceof ControlledPathTypeDefinition) {
			if (type != BaseTypeFactory.getStringType() && (value instanceof String || value instanceof StringElement)) {
				if (value instanceof StringElement) {
					value = ((StringElement) value).getStringValue();
				}
				value = getFormatter().parse(value.toString());
			}
			return type.adaptValue(value);
		} else if (value == null && !values.contains("")) {
			throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueCannotBeCleared, 
					new Object[]{getMsg()}));				
		}

		// For integer lists the stored value is the list index. Booleans become 0 or 1, an
		// existing element in range is returned as is, and any other value is looked up by text.
		// For example with "low,high", "high" gives 1.
		if (type == BaseTypeFactory.getIntegerType()) {
			IFieldEntry entry = null;
			if (value instanceof IPrimitiveElement) {
				entry = (IFieldEntry) value;
				value = ((IPrimitiveElement) value).getValue();
			}
			if (value instanceof Boolean) {
				value = ((boolean) value) ? 1 : 0;
			}
			if (value instanceof Integer) {
				if (0 <= (int) value && (int) value < values.size()) {
					return entry != null ? entry : type.createEntryElement(value);
				} else {
					throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueIndexOutOfRange, 
							new Object[]{getMsg(), value}));				
				}
			} else {
				int pos = values.indexOf(value);
				if (pos >= 0) {
					return type.createEntryElement(pos);
				} else {
					throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueNotAMember, 
							new Object[]{getMsg(), value}));				
				}
			}
		} else if (type == BaseTypeFactory.getBooleanType()) {
			// A string member maps to true only at index 1. Non-member values fall through to
			// type.adaptValue without a membership check.
			if (value instanceof Boolean) {
				return type.createEntryElement(value);
			} else if (value instanceof BooleanElement) {
				return (IFieldEntry) value;
			} else if (values.contains(value)) {
				return type.createEntryElement(values.indexOf(value) == 1);
			}
		} else if (type == BaseTypeFactory.getStringType()) {
			if (value instanceof IPrimitiveElement) {
				value = ((IPrimitiveElement) value).getValue();
			}
			// Index lookups that fail leave value unchanged, so the membership check below rejects
			// it.
			try {
				if (value instanceof Boolean) {
					value = values.get(((boolean) value) ? 1 : 0);
				} else if (value instanceof Integer) {
					value = values.get((int) value);
				}
			} catch (Exception e) {
				//likely index of range, anyway the value missing in the value list
			}
			String text = value instanceof IPrimitiveElement ? ((IPrimitiveElement) value).getValue().toString() : (value != null ? value.toString() : "");
			// Only the text before the first '|' is compared and kept. For example "red|x" is
			// checked as "red".
			int pos = text.indexOf('|');
			if (pos >=0) {
				text = text.substring(0, pos);
				value = text;
			}
			if (!values.contains(text)) {
				throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueNotAMember, 
						new Object[]{getMsg(), text}));				
			}
		}

		return type.adaptValue(value);
	}

	/**
	 * This method takes a value and checks whether it needs to be adapted to match the
	 * property definition (plain type or values). Compared to adaptValue(), this method
	 * does not fail if the value does not match the property definition but returns
	 * the unadapted value then.
	 * @param value The value to be evaluated.
	 * @return String version of either the original or the adapted value.
	 */
	public String getAdaptedValue(Object value) {
		List<String> values = getValuesList();		
		if (values != null) {
			String txt = value instanceof IElement ? ((IElement) value).getStringValue() : Objects.toString(value, "");
			if (values.contains(txt)) {
				return txt;		
			} else if (type == BaseTypeFactory.getIntegerType()) {		
				// Lenient variant: an integer index outside the list is returned as its digits
				// instead of failing.
				Integer index = (Integer) type.adaptValue(value).getValue();
				try {
					return values.get(index);
				} catch (IndexOutOfBoundsException e) {
					return "" + index;
				}
			} else if (type == BaseTypeFactory.getBooleanType()) {
				return values.get(((boolean) type.adaptValue(value).getValue()) ? 1 : 0);
			}
		}
		if (value instanceof IElement) {
			return ((IElement) value).getStringValue();
		}
		return value != null ? value.toString() : "";
	}

	/**
	 * For integers and floats, a predefined list of values indicates a numbered
	 * list, such that unique codes are more important than the content represented
	 * by means of the code.
	 */
	public boolean isNumberedListValue() {
		List<String> values = getValuesList();		
		if (values != null && (type == BaseTypeFactory.getIntegerType() || type == BaseTypeFactory.getDecimalType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieves value code-content representation if available.
	 * @param obj Value to be represented.
	 * @return Code followed by the content in brackets for numbered lists, the plain value otherwise.
	 */
	public String getPureValue(Object obj) {
		// For example with "low,high", 1 gives "1 (high)"; obj must be non-null.
		if (isNumberedListValue()) {
			return obj.toString() + " (" + getAdaptedValue(obj) + ")";
		} else {
			return obj.toString();
		}
	}

	/**
	 * Sorts properties, first references and then those for primitive types.
	 * Then both groups are sorted by name.
	 */
	@Override
	public int compareTo(PropertyDefinition o) {
		// References sort before base type properties, each group by name, and null after all.
		// Both types must be set.
		if (o == null) {
			return 1;
		} else if (type.isBaseType()) {
			if (o.type.isBaseType()) {
				return getName().compareTo(o.getName());
			} else {
				return 1;
			}
		} else if (!o.type.isBaseType()) {
			return getName().compareTo(o.getName());
		} else {
			return -1;
		}
	}

	/**
	 * Provides the message consisting of type and property parts.
	 * For internal use the type property must be unique, so the complete
	 * slot and the reverse type is included. For non-primitive properties
	 * for messages shown to the modeler existence of reverse relations is secondary.
	 * 
	 * @return Message to be show to the user.
	 */
	public II18nMsg getMsg() {
		List<String> params = new LinkedList<String>();

		// Base type properties use the qualified Type.name and relations use the plain name,
		// followed by the reverse name if present. Without a type there is no message.
		if (type != null && type.isBaseType()) {
			params.add(getPropName());
		} else {
			params.add(getName());
		}

		if (reverse != null) {
			params.add(reverse.getName());
		}

		return type != null ? new I18NMessage(type.isBaseType() ? I18NKeys.property : I18NKeys.relation, params.toArray()) : null;
	}

	@Override
	public String toString() {
		// Guards the null type for which getMsg returns null.
		return type == null ? "noTypeYet: " : I18NMessages.getMessage(getMsg());
	}

}
