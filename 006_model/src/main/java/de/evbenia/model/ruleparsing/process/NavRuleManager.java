package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.bindings.ManagedObjectProperty;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Main-/Subclass used to scan, parse and convert rules.<br>
 * This class is bound to a {@link ValidationContext}, so it provides the Metamodel
 * and the objects to navigate on.
 * <p>
 * A rule can be represented by a simple text or by a list of {@link RulePartition}s.<br>
 * This text can be parsed to a {@link ParsedRule} to analyze its meaning and errors by calling
 * {@link #refresh()}.<br>
 * <p>
 * For applied text-changes a {@link IChangeListener} can be registered.
 *
 */
public class NavRuleManager {

	/** Identifier for a type. */
	public static final String TYPE = "type-partition";
	/** Identifier for a relation. */
	public static final String RELATION = "relation-partition";
	/** Identifier for a property-definition. */
	public static final String PROPERTY = "property-partition";
	/** Identifier for a variable. */
	public static final String VARIABLE = "variable-partition";
	/** Identifier for a text. */
	public static final String TEXT = "text-partition";
	/** Identifier for a number. */
	public static final String NUMBER = "number-partition";
	/** Identifier for a decimal number. */
	public static final String DECIMAL = "DECIMAL";
	/** Identifier for a function. */
	public static final String FUNCTION = "function-partition";

	/** The context this rule manager is specific with. */
	public final ObjectProperty<ValidationContext> ctx=new SimpleObjectProperty<ValidationContext>() {
		// Only a non-null context triggers a re-parse; clearing the context does not reset the
		// parse state.
		protected void invalidated() {
			if(get()!=null)
				refresh();
		}
	};
	/** Set of all registered change-listeners. */
	private Set<IChangeListener> listeners=new HashSet<>();

	private String initialText="";

	/** The text managed by the {@link NavRuleManager}. */
	public final StringProperty text=new SimpleStringProperty("");
	/** The base type of the text represents types viewed on. */
	public final ManagedObjectProperty<TypeDefinition> baseTd=new ManagedObjectProperty<TypeDefinition>() {
		// Renaming the current base type fires a value change, so the text is re-parsed. The
		// listener is moved from the old type to the new one before the value is replaced.
		InvalidationListener l=o -> fireValueChangedEvent();

		@Override
		public void set(TypeDefinition td) {
			TypeDefinition old=get();
			if(old!=null)
				old.name.removeListener(l);
			if(td!=null)
				td.name.addListener(l);
			super.set(td);
		}
	};

	private final ReadOnlyObjectWrapper<TypeDefinition> resultingType=new ReadOnlyObjectWrapper<>();
	/** The type this rule ends with. */
	public ObservableObjectValue<TypeDefinition> getResultingTdProp() {
		return resultingType.getReadOnlyProperty();
	}
	public TypeDefinition getResultingType() {
		return resultingType.get();
	}

	private final ReadOnlyObjectWrapper<TypeDefinition> lastNonBaseType=new ReadOnlyObjectWrapper<>();
	/** The last type of the object-navigation path, that is not a base-type. */
	public ObservableObjectValue<TypeDefinition> getLastNonBaseTDProperty() {
		return lastNonBaseType.getReadOnlyProperty();
	}

	private ReadOnlyBooleanWrapper error=new ReadOnlyBooleanWrapper();
	private ReadOnlyBooleanWrapper notEmpty=new ReadOnlyBooleanWrapper();
	private ObservableList<RulePartition> partitions;
	private ObjectProperty<RuleChain> rootChainProperty;
	private transient ParsedRule rule=new ParsedRule(null);

	/** Create a new RuleManager for a {@link ValidationContext}
	 * @param ctx - the context this rule-manager shall be bound to
	 */
	public NavRuleManager(ValidationContext ctx) {
		count++;
		text.addListener(o -> refresh());
		baseTd.addListener(o -> refresh());
		if(ctx!=null) {
			this.ctx.set(ctx);
			ctx.registerRuleMgr(this);
		} else {
			// With no context at construction, the manager registers itself with the first
			// non-null context that gets set, then removes this listener so it registers only
			// once.
			this.ctx.addListener(new ChangeListener<ValidationContext>() {
				/** {@inheritDoc} */
				@Override
				public void changed(ObservableValue<? extends ValidationContext> o, ValidationContext old, ValidationContext ctx) {
					if(ctx!=null) {
						o.removeListener(this);
						ctx.registerRuleMgr(NavRuleManager.this);
					}
				}
			});
		}
	}

	/** The context this manager uses. */
	public ValidationContext getContext() {
		return ctx.get();
	}

	/** Get a parser.
	 * @return New parser instance.
	 */
	protected Parser getParser() {
		return new Parser(getContext(),getBaseType());
	}

	/** The partitions of this rule.<br>
	 * When generating a list for the first time, the content is parsed and all parts become colored.
	 * @return List of parts.
	 */
	public ObservableList<RulePartition> getPartitions() {
		if(partitions==null) {
			partitions=FXCollections.observableArrayList();
			refresh();
		}
		return partitions;
	}
	/** Release all partitions. They will be newly generated on ondemand (or on refresh) */
	public void releasePartitions() {
		this.partitions=null;
	}

	public ObjectProperty<RuleChain> getRuleChainProperty() {
		if(rootChainProperty==null) {
			rootChainProperty=new SimpleObjectProperty<>();
			refresh();
		}
		return rootChainProperty;
	}

	/** The text. */
	public String getText() {
		return this.text.get();
	}
	/** The text to save, in its indented form if it can be parsed without errors. */
	public String getTextForSave() {
		return adjust(getText());
	}
	/** The text in one-lined. */
	public String getOneLineText() {
		String txt="";
		ParsedRule rule = this.getParsedRule();
		if(rule.hasErrors() || rule.path==null)
			txt = this.getText();
		else
			txt = rule.path.toString();
		// Line breaks become the two characters backslash and n, so the result fits on a single
		// line.
		return txt.replaceAll(StringUtil.CRLF, "\\\\n").trim();
	}

	/** Set a text. Not fires a change event.
	 * @param text - the text-value to set.
	 */
	public void setText(String text) {
		if(text==null)
			text="";
		this.text.set(text);
	}
	/** Set a text without firing an event.
	 * @param text - the text-value to set.
	 */
	public void setInitialText(String text) {
		if(text==null)
			text="";
		// This still fires the text property and so a re-parse. Making the text the new baseline
		// means a later applyEdit does not report it to change listeners.
		setText(text);
		this.initialText=text;
	}
	/** Set a text and fire corresponding event for registered listener.
	 * @param text - the text-value to set.
	 */
	public void applyText(String text) {
		setText(text);
		applyEdit();
	}

	/** Method to be invoked if change is applied. */
	public void applyEdit() {
		String txt=getText();
		if(txt==null)
			txt="";
		// Listeners hear only about text that differs from the last applied or initial text.
		// Iterating over a copy lets a listener add or remove listeners during the callback.
		if(!this.initialText.equals(txt)) {
			String old=this.initialText;
			this.initialText=txt;
			for(IChangeListener l : new ArrayList<>(listeners)) {
				l.applyEdit(old,txt);
			}
		}
	}

	/** Add a ChangeListener.
	 * @param listener - the listener to register.
	 */
	public void addListener(IChangeListener listener) {
		listeners.add(listener);
	}
	/** Remove a ChangeListener.
	 * @param listener - the listener to remove.
	 */
	public void removeListener(IChangeListener listener) {
		listeners.remove(listener);
	}

	public String adjust(String text) {
		RuleChain chain=getParser().scanAndParse(text);
		// Falls back to the unchanged text unless the parse produced an analysed operation without
		// errors.
		if(chain.operation!=null && chain.operation.getAnalyzed()!=null && !chain.hasErrors()) {
			return chain.toIndentedString();
		}
		return text;
	}

	/** Creates a copy of the given {@link IOperand} inside the managed rule/context.
	 * @param path - the path/operand to copy.
	 * @return Copied operand.
	 */
	public IOperand getCopy(IOperand path) {
		return getParser().parseUnchecked(path.toString());
	}

	/** Insert the given input into the text managed by this rule at the given position.
	 * @param text - the text to operate on.
	 * @param pos - position where to add the stuff.
	 * @param input - user-input at caret-position.
	 * @return Input used (if truncated unused parts will be removed).
	 */
	public String insert(String text,int pos,String input) {
		// pos must lie within 0..text.length(). The returned input may be empty or longer than
		// what was typed.
		input=adaptSpecialInserts(text,pos,input);
		setText(new StringBuilder(text.substring(0,pos))
				.append(input)
				.append(text.substring(pos))
				.toString());
		return input;
	}
	private String adaptSpecialInserts(String text,int offset,String input) {
		if(input.length()==1) {
			if("\"".equals(input)) {
				String txt=text.substring(0,offset);
				int count=0;
				for(int pos=txt.indexOf("\"");pos>=0;pos=txt.indexOf("\"",pos+1))
					count++;
				// An odd count of quotes before the caret means the caret sits inside a text
				// literal. For example, with text a"b and offset 3 the count is 1, so the caret is
				// inside. Because inText needs at least one earlier quote, offset-1 is always a
				// valid index further down.
				boolean inText=count%2!=0;
				boolean closingExists=text.indexOf("\"",offset+1)>0;

				// Typing a quote just before an existing quote steps over it when inside a
				// literal. Outside a literal it opens a new empty literal joined with +.
				if(offset<text.length() && text.charAt(offset)=='"') {
					if(inText) {
						input="";
					} else {
						input="\"\"+";
					}
				} else
				if(!inText) {
					input="\"\"";
				} else
				if(inText && closingExists && text.charAt(offset-1)!='\\') {
					input="\"+\"";
				}
			} else
			if(")".equals(input) && offset<text.length() && text.charAt(offset)==')') {
				input="";
			} else
			if("]".equals(input) && offset<text.length() && text.charAt(offset)==']') {
				input="";
			} else
			if(text.length()==offset || text.charAt(offset)==' ') {
				if("(".equals(input)) {
					input="()";
				} else
				if("[".equals(input)) {
					input="[]";
				}
			}
		}
		return input;
	}

	public final ChangeTrigger<Void> mmChangeTrigger=new ChangeTrigger<Void>();
	public final ChangeTrigger<VariableDefinition> varChangeTrigger=new ChangeTrigger<VariableDefinition>();

	private boolean validating;
	private boolean testedValid;

	/** Convert the currently activated {@link #text} into its indented formated version.
	 * @return True if conversion has been performed.
	 */
	public boolean takeOverActivatedIndentString() {
		String old=getText();
		// Uses the rule from the last refresh. The text is set as initial text, so change
		// listeners are not notified; only mmChangeTrigger fires, and only if the text actually
		// changed.
		IOperand path=rule.getCorrectPath();
		if(path!=null) {
			setInitialText(path.toString());
		}
		boolean notify=!old.equals(getText());
		if(notify)
			mmChangeTrigger.changed();
		return notify;
	}


	/** Get the base-type this rule works on. */
	public TypeDefinition getBaseType() {
		return baseTd.get();
	}
	/** Set a baseType this rule shall work on.
	 * @param td - new base-type.
	 */
	public void setBaseType(TypeDefinition td) {
		this.baseTd.set(td);
	}

	/** Set a baseType this rule shall work on.<br>The baseType will be fetched from MetaModel of the {@link ValidationContext} and set as new value.
	 * @param typeName - base-type as String.
	 * @param doRefresh - whether the refresh caused by a changed base-type shall be performed.
	 * @return true if operation succeded, otherwise false, if typeName is not null or blank.
	 */
	public boolean setBaseType(String typeName,boolean doRefresh) {
		ValidationContext context = getContext();
		assert(context != null) : "The type can not be discovered from the metamodel until a ValidationContext is set.";
		TypeDefinition td=context.getMmm().getUserType(typeName);
		if(td!=getBaseType()) {
			this.doRefresh=doRefresh;
			setBaseType(td);
		}
		// Returns false only for a non-blank name that the metamodel does not know; a blank name
		// simply clears the base type.
		if(td==null && typeName!=null && !typeName.isBlank())
			return false;
		return true;
	}

	/** Indicates if a current rule could not be parsed without errors.
	 * @return Property whether there is an error while parsing.
	 */
	public BooleanExpression error() {
		return error.getReadOnlyProperty();
	}
	public boolean hasError() {
		return error().get();
	}

	/** Indicates if a current rule is not empty and contains no errors.
	 * @return Property if there has been entered a rule.
	 */
	public BooleanExpression notEmpty() {
		return notEmpty.getReadOnlyProperty();
	}
	public boolean isEmpty() {
		return !notEmpty().get();
	}

	public ParsedRule getParsedRule() {
		return rule;
	}

	public IOperand getCorrectPath() {
		return rule.getCorrectPath();
	}

	public boolean isValid() {
		// The validating flag makes a re-entrant call return true while path.isValid() is still
		// running, so validation that reaches back into this manager cannot recurse forever. A
		// positive result is cached in testedValid until the next refresh clears it.
		if(validating || testedValid)
			return true;

		IOperand path = getCorrectPath();
		if(path==null)
			return false;

		validating = true;
		if(path.isValid())
			testedValid=true;
		validating = false;
		return testedValid;
	}

	/** Generate {@link #text} from a existing {@link #rootChainProperty}. */
	public void updateTextFromTree() {
		// Requires getRuleChainProperty() to have been called and a non-blank text to have been
		// parsed since; otherwise the property or its value is null.
		setText(rootChainProperty.get().toString());
	}

	private boolean doRefresh = true;
	/** The variable this rule is assigned to. If assigned */
	public VariableDefinition variable;

	/** Variables contained in rule.<br>
	 * This set is used to fire the {@link #varChangeTrigger}.
	 */
	private Set<VariableDefinition> registeredVars=new HashSet<>();
	private ChangeTrigger.Listener<VariableDefinition> varListener=trigger -> varChangeTrigger.changed(trigger.getData());

	/** Re-parse currently set {@link #text} by using the {@link #getParser()}.
	 * The result is stored in variable {@link #rule} including Error-Information, as well as in {@link #resultingType}.
	 * <p>
	 * As a rule, it is not necessary to call this method externally, except for checking an uncommitted value.
	 */
	public void refresh() {
		// A false doRefresh skips exactly one refresh and then re-arms itself. setBaseType(String,
		// false) uses this to swallow the refresh that the base-type listener triggers.
		if( !doRefresh ) {
			doRefresh=true;
		} else {
			testedValid=false;
			String text = getText();
			if( text.isBlank() || getContext()==null ) {
				rule=new ParsedRule(null);
				error.set(false);
				notEmpty.set(false);
				if(partitions!=null) {
					partitions.setAll(Parser.getEmptyRulePartition());
				}
				resultingType.set(null);
				setLastNonBaseType(null);
				// Unregister all variables from change-check
				for(VariableDefinition var : registeredVars) {
					var.changeTrigger.removeListener(varListener);
				}
				registeredVars.clear();
			} else {
				ValidationContext ctx=getContext();
				// initializingVariable is set only while this rule's text is being parsed, and
				// reset to null straight after.
				ctx.initializingVariable=variable;

				RuleChain chain=getParser().scanAndParse(text);

				ctx.initializingVariable=null;
				IOperand analyzed=chain.operation!=null ? chain.operation.getAnalyzed() : null;
				rule=new ParsedRule(analyzed,chain.getError());
				boolean hasErrors=rule.hasErrors();
				error.set(hasErrors);
				notEmpty.set(analyzed!=null && !hasErrors);
				// On a parse error, resultingType and lastNonBaseType keep their values from the
				// last successful parse.
				if(!hasErrors) {
					resultingType.set(analyzed!=null ? analyzed.getResultingType() : null);
					setLastNonBaseType(analyzed);
				}

				// Register all variables for change-check
				Set<VariableDefinition> vars = RuleAnalyser.findVariables(analyzed);
				for(VariableDefinition var : vars) {
					// Set.remove returns false only for variables not registered yet, so only
					// those get a new listener. Whatever is left in registeredVars after this loop
					// is no longer used by the rule and is unregistered below, and vars becomes
					// the new registered set.
					if(!registeredVars.remove(var))
						var.changeTrigger.addWeakListener(varListener);
				}
				for(Iterator<VariableDefinition> it=registeredVars.iterator();it.hasNext();) {
					it.next().changeTrigger.removeListener(varListener);
					it.remove();
				}
				registeredVars=vars;

				ObservableList<RulePartition> partitionsList=this.partitions;
				// Partitions are only recoloured while a partition list has been requested through
				// getPartitions().
				if(partitionsList!=null) {
					List<RulePartition> partitions=chain.getPartitionChain();
					// A variable segment is coloured as VARIABLE, a segment without a property as
					// TYPE, a base-type property as PROPERTY and any other property as RELATION.
					// An empty chain gets one empty partition so the list is never empty.
					if(!partitions.isEmpty()) {
						for(RulePartition partition : partitions) {
							if(partition.data instanceof NavigationSegment) {
								if(((NavigationSegment)partition.data).var!=null) {
									partition.colorName = VARIABLE;
								} else
								{
									PropertyDefinition pd=((NavigationSegment)partition.data).getSegmentPropDef();
									if(pd==null) {
										partition.colorName = TYPE;
									} else if(pd.getType().isBaseType()){
										partition.colorName = PROPERTY;
									} else {
										partition.colorName = RELATION;
									}
								}
							}
						}
					} else {
						partitions.add(Parser.getEmptyRulePartition());
					}
					partitionsList.setAll(partitions);
				}
				if(rootChainProperty!=null) {
					rootChainProperty.set(chain);
				}
			}
		}
	}

	/** Set a new analysed rule-path that shall be used.
	 * @param analyzed
	 */
	public void setAnalyzed(IOperand analyzed) {
		// Error, emptiness and resulting type are left untouched, and the next refresh replaces
		// this rule.
		this.rule=new ParsedRule(analyzed,null);
	}

	private void setLastNonBaseType(IOperand path) {
		// Falls back to the base type when there is no path or no relevant segment, and also when
		// the segment type is a base type.
		if(path==null) {
			lastNonBaseType.set(getBaseType());
		} else {
			IOperand last=path.getLastRelevantSegment();
			if(last==null) {
				lastNonBaseType.set(getBaseType());
			} else {
				TypeDefinition td=last.getSegmentType();
				lastNonBaseType.set(td!=null && !td.isBaseType() ? td : last.getBaseType());
			}
		}
	}

	/** Number of created instances. */
	public static int count = 0;
}
