/*
 * Wraps a ColumnDescription so a table column can be edited: one NavRuleManager holds the column's
 * rule text, and a second one, made on demand, holds an optional link rule. A lazily built binding
 * picks a formatter from the type the rule results in. refresh copies the description into this
 * state (rule, editability, alignment, format, link, click action) while the refreshing flag is
 * set, and commitChanges writes the state back. Changes reported by either manager's
 * mmChangeTrigger or varChangeTrigger re-check the formatter and make the controller update or
 * persist the column.
 */
package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.actions.OnCellClickAction;
import de.evbenia.core.bindings.FieldObservingObjectProperty;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.facades.IFacade;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.PathFinder;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.jobs.DropNavigationRulesJob;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.IImageNames;
import de.evbenia.tableview.ui.config.jobs.EditColumnRuleJob;
import de.evbenia.views.table.entities.ColumnDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Color;

/**
 * Simple facade to work with a column representation.
 *
 */
public class ColumnFacade implements IRuleFacade, IChangeListener, IFacade<ColumnDescription>, IImageNames,
		DropNavigationRulesJob.IProposal {
	
	/**
	 * May be null; refresh then only disables editing, and commitChanges creates a fresh
	 * description before writing into it.
	 */
	protected ColumnDescription desc;
	
	public final ColumnsContainerFacade container;
	
	/**
	 * Headline of this column; changes make the ColumnsContainerFacade adapt the column visibility. 
	 */
	public FieldObservingObjectProperty<HeadlineFacade> hl = new FieldObservingObjectProperty<>(hl -> hl.visible, true);
	
	/** Rule manager for the column's property path. Links use a separate rule manager.
	 **/
	private final NavRuleManager ruleMgr;
	
	/**
	 * Do not access this property directly but use the getter.
	 **/
	private NavRuleManager linkRuleMgr;
	/**
	 * Built on the first getLinkRuleFacade call around getLinkRuleMgr, then reused.
	 */
	private LinkFacade linkRuleFacade;
	
	/**
	 * Changed only through setEditEnabled, which checks the rule path's editability before
	 * switching it on.
	 */
	private BooleanProperty editEnabled = new SimpleBooleanProperty();
	
	/**
	 * When true, the editable binding is false whatever editEnabled holds.
	 */
	private BooleanProperty dontShow = new SimpleBooleanProperty();
	
	private final BooleanBinding editable;
	
	public boolean isTemplateChange;
	
	/**
	 * Used in place of the formatter's own value when the formatter is not a NumberFormatter, and
	 * handed to each NumberFormatter the binding creates.
	 */
	public boolean no0Values;
	
	public OnCellClickAction action;
	
	/**
	 * The base type must be set before the rule text is applied, because the manager resolves the
	 * path against it; the manager reports text changes back to this facade as its
	 * IChangeListener.
	 */
	public ColumnFacade(ColumnDescription desc, ColumnsContainerFacade container) {
		this.desc = desc;
		this.container = container;
		ruleMgr = new NavRuleManager(container.controller.ctx);
		ruleMgr.setBaseType(container.getTd());
		ruleMgr.addListener(this);
		hl.addListener(o -> container.adaptColumnVisibility(this));
		ruleMgr.mmChangeTrigger.addListener(mmChangeListener);
		ruleMgr.varChangeTrigger.addListener(varChangeListener);
		
		// Stays current by itself: e.g. editEnabled true and dontShow true gives false, and
		// clearing dontShow turns it true again.
		editable = editEnabled.and(dontShow.not());
	}
	
	public BooleanBinding editableProperty() {
		return editable;
	}

	/**
	 * The column's rule text, also when the column is dropped onto another table's rule field.
	 */
	@Override
	public String getText() {
		return IRuleFacade.super.getText();
	}
	
	/**
	 * Null while no headline is assigned.
	 */
	public ObservableValue<? extends Number> prefWidth() {
		HeadlineFacade headline = getHl();
		return headline != null ? headline.width : null;
	}
	
	public boolean isEditable() {
		return editable.get();
	}

	/**
	 * Set only during refresh; it lets setEditEnabled apply values without checks and keeps the
	 * format-changed listener from updating column content.
	 */
	private boolean refreshing;
	
	/**
	 * Switching off is always applied; switching on is applied only if checkEditability passes,
	 * unless refreshing. Returns whether the value changed, e.g. old false, new true, check fails:
	 * stays false, false ^ false gives false.
	 */
	public boolean setEditEnabled(boolean newValue, boolean showErrorMessage) {
		boolean old = editEnabled.get();
		if (refreshing || (old != newValue && (!newValue || checkEditability(showErrorMessage)))) { 
			editEnabled.set(newValue);
		}
		return old ^ editEnabled.get();
	}
	
	public boolean dontShow() {
		return dontShow.get();
	}
	
	public void setDontShow(boolean dontShow) {
		this.dontShow.set(dontShow);
	}

	@Override
	public ColumnDescription getElement() {
		return desc;
	}

	public Color getBGColor() {
		return container.getBGColor();
	}

	/**
	 * Only a ToStringFormatter with multiLine set counts; number and date formatters never do.
	 */
	public boolean isMultiline() {
		IEvalResultFormatter<?, ?> formatter = getFormatter();
		if (formatter instanceof ToStringFormatter && ((ToStringFormatter) formatter).multiLine.get()) {
			return true;
		} else {
			return false;
		}
	}

	public String getTempHeadlineName() {
		return I18NMessages.getMessage(I18NKeys.tempColumnName);
	}
	
	public HeadlineFacade getHl() {
	  return hl.get();
	}

	public TypeDefinition getTd() {
		return container.getTd();
	}
	
	public ParsedRule getParsedRule() {
		return ruleMgr.getParsedRule();
	}
	
	/**
	 * @return The resulting type of the parsed rule.
	 */
	public TypeDefinition getResultingType() {
		return getParsedRule().getResultingType();
	}

	public PropertyDefinition getResultingPropDef() {
		return getParsedRule().getResultingPropDef();
	}
	
	public boolean isNumberTarget() {
		return getParsedRule().isNumericRule();
	}
	
	public boolean isDateTarget() {
		return getParsedRule().isDateRule();
	}
	
	/**
	 * @return true if the rule results in the string type, otherwise false.
	 */
	public boolean isTextTarget() {
		// Compares by identity with the shared string base type instance.
		if (getParsedRule().getResultingType() == BaseTypeFactory.getStringType()) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the current rule path; the info message is logged only when asked for and an error is
	 * reported, with the error and its parameter as second line. The result is returned either
	 * way.
	 */
	public boolean checkEditability(boolean showMsg) {
		EditabilityCheckResult result = EditabilityTester.testPropertyEditability(getPath(), false);
		if (showMsg && result.error != null) {
			Message msg = Message.createInfoMessage(EvaluationMessage.CannotEdit);
			msg.secondLineKey = new I18NMessage(result.error, result.param);
			Logger.logMessage(msg);
		}
		return result.isEditable();
	}
	
	/**
	 * Checks whether the formatter still suits the path, then has the controller persist the table
	 * description.
	 */
	private ChangeTrigger.Listener<Void> mmChangeListener = new ChangeTrigger.Listener<Void>(){

		@Override
		public void changed(ChangeTrigger<Void> v) {
			updateFormatter();
			container.controller.persistTableDescription();
		}
		
	};
	
	/**
	 * Remembers the variable only if the validation context knows it. If updateFormatter dropped
	 * the formatter, its format-changed listener has already updated the content, so the direct
	 * update runs only when nothing was dropped.
	 */
	private ChangeTrigger.Listener<VariableDefinition> varChangeListener = new ChangeTrigger.Listener<VariableDefinition>() {

		@Override
		public void changed(ChangeTrigger<VariableDefinition> trigger) {
			VariableDefinition var = trigger.getData();
			if (container.controller.varController.validationCtx.variables.contains(var)) {
				if (varsToUpdate == null) {
					varsToUpdate = new HashSet<>();
				}
				varsToUpdate.add(var);
			}
			
			if (! updateFormatter()) {
				container.controller.updateColumnContent(ColumnFacade.this, false);
			}
		}

	};
	/**
	 * Null until the first matching variable arrives; a set, so a variable reported repeatedly is
	 * held once.
	 */
	public Set<VariableDefinition> varsToUpdate;

	
	
	/**
	 * Created on first use with the same base type and the same two change listeners as the column
	 * rule, but without this facade as its text listener.
	 */
	public NavRuleManager getLinkRuleMgr() {
		if (linkRuleMgr == null) {
			linkRuleMgr = new NavRuleManager(container.controller.ctx);
			linkRuleMgr.setBaseType(getTd());
			linkRuleMgr.mmChangeTrigger.addListener(mmChangeListener);
			linkRuleMgr.varChangeTrigger.addListener(varChangeListener);
		}
		return linkRuleMgr;
	}

	/**
	 * Unlike getLinkRuleMgr, never creates the manager; an absent manager or empty text both mean
	 * no link.
	 */
	public boolean hasLinkRule() {
		if (linkRuleMgr == null || linkRuleMgr.getText().isEmpty()) {
			return false;
		}
		return true;
	}
	
	public LinkFacade getLinkRuleFacade() {
		if (linkRuleFacade == null) {
			linkRuleFacade = new LinkFacade(getLinkRuleMgr(), this);
		}
		return linkRuleFacade;
	}
	
	/**
	 * Evaluates the link rule against the segment and its line context and returns the first
	 * element's string value. Gives "" when nothing results or when evaluation throws, which
	 * includes the case where no link manager was created yet.
	 */
	public String getCommand(EvaluationResultSegment base) {
		try {
			List<IElement> result = Evaluator.evaluateElement(base, linkRuleMgr.getCorrectPath(), base.lineContext);
			if (result.isEmpty()) {
				return "";
			}
			return result.get(0).getStringValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Simple method to open a link from a link description.
	 * TODO make this cleaner. (maybe regex pat with handling of line breaks)
	 * 
	 * @param cmd
	 */
	public void openLink(String cmd) {
		// On Windows the command is cmd /c start with an empty argument in start's window-title
		// slot before the link. On Linux xdg-open is used only for text containing a colon.
		// Anywhere else a message is shown and nothing starts. An http link containing spaces is
		// first replaced by the full path ResourceManager gives for it.
		try {
			
			List<String> command = new ArrayList<>();
			
			if (isWindowsSystem()) {
				command.add("cmd");
				command.add("/c");
				command.add("start");
				command.add("");
			} else if (isLinuxSystem() && cmd.contains(":")) {
				command.add("xdg-open");
			}

			if (command.isEmpty()) {
				Logger.showMessage(new I18NWrapper("Your operating system does not support starting external processes."));
				return;
			}
			
			if (cmd.contains(" ") && cmd.startsWith("http")) {
				cmd = ResourceManager.createResource(cmd).getFullPath();
			}
			command.add(cmd);

			new ProcessBuilder(command).start();

		} catch (Exception e) {
			e.printStackTrace();
			Logger.showMessage(new I18NWrapper("The link could not be opened: " + e.getMessage()));
		}
	}
	
	/**
	 * Case-insensitive substring test on the os.name system property.
	 */
	private static boolean isWindowsSystem() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows") >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isLinuxSystem() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("linux") >= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The rule text is set first because checkEditability and the formatter both read the new
	 * path. getFormatter then builds a formatter for that path if none exists, which is why the
	 * field can be used right after. Out-of-range alignments fall back to 3, a blank link leaves
	 * the link manager alone, and the click action is looked up by its stored id.
	 */
	@Override
	public void refresh() {
		refreshing = true;
		if (desc != null) {
			ruleMgr.setInitialText(desc.path);
			
			setEditEnabled(desc.isEditEnabled && checkEditability(false), false);
			
			alignment.set(desc.getAlignmentIndex());
			getFormatter().setPattern(desc.format);
			if (formatter instanceof NumberFormatter) {
				((NumberFormatter) formatter).setNo0Values(desc.no0Values);
			}
			
			if (!desc.link.isBlank()) {
				getLinkRuleMgr().setInitialText(desc.link);
			}
			 action = ActionDistributor.getDefault().getAction(OnCellClickAction.class, desc.action);
		} else {
			// Without a description editing is forced off; the refreshing flag makes this skip the
			// editability check.
			setEditEnabled(false, false);
		}
		refreshing = false;
	}
	
	/**
	 * An empty rule resets the column: editing off, alignment to the fallback 3
	 * (setAlignmentIndex(-1) falls back), formatter detached and dropped, and no0Values cleared,
	 * so an empty format is saved. The link is written only if a link manager exists. Always
	 * returns true.
	 */
	@Override
	public boolean commitChanges() {
		if (desc == null) {
			desc = new ColumnDescription();
		}
		
		String path = ruleMgr.getTextForSave();
		desc.path = path;
		if (path.isEmpty()) {
			setEditEnabled(false, false);
			setAlignmentIndex(-1);
			if (formatter != null) {
				formatter.removeListener(getFormatChangedListener());
				formatter = null;
				formatterProperty().invalidate();
			}
			no0Values = false;
		}
		desc.isEditEnabled = editEnabled.get();
		desc.setAlignment(getAlignmentIndex());
		desc.format = formatter != null ? formatter.getPattern() : "";
		desc.no0Values = formatter instanceof NumberFormatter ? ((NumberFormatter) formatter).no0Values.get() : no0Values;
	
		if (linkRuleMgr != null) {
			desc.link = linkRuleMgr.getTextForSave();
		}
		desc.action = action != null ? action.id : null;
		
		return true;
	}
	
	/**
	 * Drops the formatter if FormatterFactory rejects it for the current path. Invalidating the
	 * binding makes the next get build a default one. The listener is called directly because it
	 * was just removed from the old formatter and nothing else would report the change. Returns
	 * whether a formatter was dropped.
	 */
	public boolean updateFormatter() {
		boolean changed = false;
		if (formatter != null) {
			if (!FormatterFactory.isValidFormatter(formatter, getPath())) {
				formatter.removeListener(getFormatChangedListener());
				formatter = null;
				changed = true;
			}
		}
		if (changed) {
			formatterProperty().invalidate();
			getFormatChangedListener().invalidated(null);
		}
		return changed;
	}
	
	public BooleanExpression enablement() {
		return container.controller.getEditableProperty();
	}

	@Override
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	@Override
	public UndoManager getUndoManager() {
		return container.controller;
	}

	@Override
	public List<ColumnFacade> getSiblingList() {
		return container.columns;
	}

	@Override
	public CommandType getEditJobCommand() {
		return EditColumnRuleJob.COMMAND;
	}
	
	/**
	 * Executes the edit job with the first given text as parameter.
	 */
	@Override
	public void applyEdit(String old, String current) {
		JobContext ctx = new JobContext(this);
		ctx.params = old;
		EditColumnRuleJob.COMMAND.execute(ctx);
	}


	@Override
	public boolean setPropertyDefinition(PropertyDefinition pd) {
		
		// Applies the path from the column's base type to the property; returns false and leaves
		// the rule unchanged when no path is found.
		String path = new PathFinder().findPath(container.getTd(), pd);
		if (path != null) {
			ruleMgr.applyText(path);
		}
		
		if (path != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean setVariableDefinition(VariableDefinition var) {
		try {
			// The variable's name becomes the rule text only when its path starts at the same base
			// type; a null variable or path ends in the caught exception and false.
			boolean good = var.getCorrectPath().getBaseType() == ruleMgr.getBaseType();
			if (good) {
				ruleMgr.applyText(var.getName());
			}
			return good;
		} catch (NullPointerException e) { }
		return false;
	}
	
    @Override
	public String toString() {
        return "CF: " + ruleMgr.getText();
    }
	 
    /** Alignment index in the range [0, 9); other values fall back to 3. **/
    public final IntegerProperty alignment = new SimpleIntegerProperty(3) {
    	@Override
    	public void set(int newValue) {
    		if (newValue >= 0 && newValue < 9) {
    			super.set(newValue);
    		} else {
    			super.set(3);
    		}
    	}
    };
    
    public int getAlignmentIndex() {
    	return alignment.get();
    }
    
    /**
     * Returns whether the stored value changed, e.g. old 3, new 12: stored 3 by fallback, so
     * false.
     */
    public boolean setAlignmentIndex(int newIndex) {
    	int old = alignment.get(); 
    	alignment.set(newIndex);
    	if (old != alignment.get()) {
    		return true;
    	}
    		
    	return false;
    }
    
    public String getAlignment() {
		return ColumnDescription.alignments[alignment.get()];
	}
    
    /**
     * The controller is told, with the previous action, only when the reference differs.
     */
    public void setAction(OnCellClickAction action) {
    	OnCellClickAction old = this.action;
    	if (old != action) {
    		this.action = action;
    		container.controller.columnActionChanged(this, old);
    	}
	}
	
	// applicable to all formats:
    private IEvalResultFormatter<?, ?> formatter;
    /**
     * A single lazily created instance, so the same object can later be removed from a formatter.
     */
    private InvalidationListener formatChangedListener;
    private ObjectBinding<IEvalResultFormatter<?, ?>> formatterProp;
	
	private InvalidationListener getFormatChangedListener() {
		if (formatChangedListener == null) {
			formatChangedListener = o -> {
				if (!refreshing) {
					container.controller.updateColumnContent(this, false);
				}
			};
		}
		return formatChangedListener;
	}
	
	public IEvalResultFormatter<?, ?> getFormatter() {
		return formatterProperty().get();
	}
	
	/**
	 * Moves the listener from the old formatter to the new one; passing null makes the next get
	 * build a default formatter for the path.
	 */
	public void resetFormatter(IEvalResultFormatter<?, ?> formatter) {
		if (this.formatter != null) {
			this.formatter.removeListener(getFormatChangedListener());
		}
		this.formatter = formatter;
		if (formatter != null) {
			formatter.addListener(getFormatChangedListener());
		}
		formatterProperty().invalidate();
	}
	
	/**
	 * The binding has no dependencies, so it recomputes only after invalidate(), and it builds
	 * only when the field is null. Properties with a value list get a ToStringFormatter for that
	 * property; integer and decimal types get a NumberFormatter, differing only in the second
	 * argument; dates get a DateFormatter; anything else gets a plain ToStringFormatter. E.g. a
	 * decimal result without a value list gives NumberFormatter(null, false, false, ...), whose
	 * parent is the property's formatter when a property is known.
	 */
	public ObjectBinding<IEvalResultFormatter<?, ?>> formatterProperty() {
		if (formatterProp == null) {
			formatterProp = Bindings.createObjectBinding(() -> {
				if (formatter == null) {
					IOperand path = getPath();
					TypeDefinition td = path != null ? path.getResultingType() : null;
					PropertyDefinition pd = path != null ? path.getResultingPropDef() : null;
					
					if (pd != null && pd.hasValues()) {
						formatter = new ToStringFormatter(pd, enablement());
					} else if (td == BaseTypeFactory.getIntegerType()) {
						formatter = new NumberFormatter(null, true, false, enablement());
					} else if (td == BaseTypeFactory.getDecimalType()) {
						formatter = new NumberFormatter(null, false, false, enablement());
					} else if (td == BaseTypeFactory.getDateType()) {
						formatter = new DateFormatter(null, false, enablement());
					} else {
						formatter = new ToStringFormatter(null, enablement());
					}
					if (pd != null) {
						formatter.setParent(pd.getFormatter());
					}
					if (formatter instanceof NumberFormatter) {
						((NumberFormatter) formatter).setNo0Values(no0Values);
					}
					formatter.addListener(getFormatChangedListener());
				}
				return formatter;
			}); 
		}
		return formatterProp;
	}

}
