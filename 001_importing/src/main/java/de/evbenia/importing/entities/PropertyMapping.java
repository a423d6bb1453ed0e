package de.evbenia.importing.entities;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javafx.beans.binding.BooleanExpression;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * Contains a raw column/property mapping
 */
public class PropertyMapping {

	/**
	 * ID for mapping
	 */
	public int id;
	/**
	 * Raw path in file
	 */
	public String columnPath;
	/**
	 * Raw path in model
	 */
	String propertyPath = "";
	/**
	 * Check only?
	 */
	public boolean checkOnly;
	/**
	 * Format
	 */
	public String format = "";
	/**
	 * Paths for search, input & corrected
	 */
	private Map<MergeCriterion, IOperand[]> searchPaths = new HashMap<>();
	
	/**
	 * Mapping of surrounding type
	 */
	public TypeMapping tMapping;
	/**
	 * Column mapping
	 */
	public ColumnMapping column;
	/**
	 * Merge criteria
	 */
	public ObservableSet<MergeCriterion> mergeCriteria = FXCollections.observableSet(new HashSet<>());
	/**
	 * Initializes with properties that cannot be persisted
	 */
	private NavRuleManager ruleMgr;
	/**
	 * Formatter for format field
	 */
	private IEvalResultFormatter formatter;
	public boolean isTempType;
	
	public PropertyMapping() {};
	
	/**
	 * Sets type mapping and initializes expression for path in model
	 * @param tm Type mapping
	 */
	@SuppressWarnings("unchecked")
	public boolean initialize(TypeMapping tm, ValidationContext ctx) {
		
		// The rule manager is built once; later calls only swap its validation context.
		if (ruleMgr==null) ruleMgr = new NavRuleManager(ctx);
		else ruleMgr.ctx.set(ctx);
		
		// Binding to the type and loading the initial text happen only on the first call. A
		// different tm passed later is ignored.
		if (this.tMapping==null) {
			this.tMapping = tm;
			ruleMgr.baseTd.bind(tm.getTypeProperty());
			ruleMgr.setInitialText(propertyPath);
		}
		
		return !ruleMgr.hasError();
	}
	
	public NavRuleManager getRuleManager() {
		// If this is reached before initialize, the manager is created without a context.
		if (ruleMgr==null) ruleMgr = new NavRuleManager(null);
		return ruleMgr;
	}
	
	public IOperand getPath() {
		return getRuleManager().getCorrectPath();
	}
	
	public BooleanExpression notEmpty() { return getRuleManager().notEmpty(); }
	
	public String getColumnPath() {
		// A bound column takes precedence over the raw columnPath string.
		return column!=null? column.getTextForSave() : columnPath;
	}
	
	public String getPropertyPath() {
		// This returns the manager's saved text, not the propertyPath field.
		return getRuleManager().getTextForSave();
	}
	
	/**
	 * Retrieves formatter and creates it if it does not exist
	 * @return created formatter
	 */
	public IEvalResultFormatter getFormatter2() {
		
		// This shares the cache field with getFormatter, so whichever runs first decides the
		// cached formatter. Properties with enumerated values come first, then types are matched
		// by identity, and plain string output is the fallback.
		if (formatter==null) {
			IOperand path = getPath();
			TypeDefinition td = path!=null? path.getResultingType() : null;
			PropertyDefinition pd = path!=null? path.getResultingPropDef() : null;
			if (pd!=null && pd.hasValues())
				formatter = new ToStringFormatter(pd);
			else if (td==BaseTypeFactory.getIntegerType())
				formatter = new NumberFormatter(null, true, false);
			else if (td==BaseTypeFactory.getDecimalType())
				formatter = new NumberFormatter(null, false, false);
			else if (td==BaseTypeFactory.getDateType())
				formatter = new DateFormatter(null, false);
			else
				formatter = new ToStringFormatter(null);
			
			if (pd!=null) formatter.setParent(pd.getFormatter());
		}
		return formatter;
	}
	
	/**
	 * Retrieves formatter and creates it if it does not exist
	 * @return created formatter
	 */
	@SuppressWarnings("unchecked")
	public synchronized IEvalResultFormatter getFormatter() {
		
		// The explicit pattern only applies when format is non-blank and the path is a date or
		// numeric type. An exception while building it falls back to the factory default.
		if (formatter==null) {
			IOperand pPath = getPath();
			if (pPath!=null && format!=null && !"".equals(format.trim()))
				
				try {
					if (pPath.isDateType())
						formatter = new DateFormatter(getFormatPattern(), false);
					else if (pPath.isNumericType())
						formatter = new NumberFormatter(getFormatPattern(), pPath.getResultingType() instanceof IntegerTypeDefinition, true);
				} catch (Exception e) {}
			
			if (formatter==null)
				formatter = FormatterFactory.getFormatter(pPath);
		}
		return formatter;
	}
	
	/**
	 * Retrieves format pattern from import mapping or type definition
	 * @return may be empty, not <code>null</code>
	 */
	private String getFormatPattern() {
		
		if (!"".equals(format)) {
			return format;
		}
		String mmFormat = getMMFormat();
		return mmFormat!=null? mmFormat : "";
	}
	
	/**
	 * Retrieves model based format
	 * @return may be empty
	 */
	private String getMMFormat() {
		
		PropertyDefinition pd = null;
		try {
			// A null path or a failed resolution is swallowed and yields "".
			pd = getPath().getResultingPropDef();
		} catch (Exception e) {}
		
		return pd!=null? pd.defltFormat : "";
	}
	
	/**
	 * Sets new format if different
	 * @param format format pattern
	 */
	public void setFormat(String format) {
		
		// The comparison uses the effective pattern. For example, with format "" and a model
		// default of "0.00", setFormat("0.00") stores nothing and keeps the cached formatter.
		String format2 = getFormatPattern();
		if (!format2.equals(format)) {
			this.format = format;
			// Clearing the cache makes the next getFormatter call build a formatter with the new
			// pattern.
			formatter = null;
		}
	}
	
	/**
	 * Reset search paths to be recalculated
	 */
	public void reset() {
		
		searchPaths.clear();
	}
	
	/**
	 * Retrieves current search path that is independent from a particular entity
	 * @param mc Merge criterion
	 * @return may be <code>null</code>
	 */
	public IOperand getRawPath(MergeCriterion mc) {
		
		// Deleted criteria never yield a path, even though their entries stay in the map until
		// reset.
		IOperand[] paths = mc!=null && !mc.isDeleted()? searchPaths.get(mc) : null;
		return paths!=null? paths[0] : null;
	}
	
	/**
	 * Stores current raw search path
	 * @param mm Merge criterion
	 * @param path Search path in model
	 */
	public void setRawPath(MergeCriterion mm, IOperand path) {
		
		// A null path leaves any stored path in place; only reset clears entries.
		if (path!=null) {
			IOperand[] paths = searchPaths.get(mm);
			if (paths==null) {
				// Slot 0 holds the raw path and slot 1 the full path. Each slot is filled
				// independently.
				paths = new IOperand[2];
				searchPaths.put(mm, paths);
			}
			paths[0] = path;
		}
	}
	
	/**
	 * Retrieves search path for given merge criterion if existing
	 * @param mc Merge criterion
	 * @return may be <code>null</code>
	 */
	public IOperand getFullPath(MergeCriterion mc) {
		
		IOperand[] paths = mc!=null && !mc.isDeleted()? searchPaths.get(mc) : null;
		return paths!=null? paths[1] : null;
	}
	
	/**
	 * Stores new search path for given merge criterion
	 * @param mm Merge criterion
	 * @param path Search path in model
	 * @return same path for chaining/reuse
	 */
	public IOperand setFullPath(MergeCriterion mm, IOperand path) {

		if (path!=null) {
			IOperand[] paths = searchPaths.get(mm);
			if (paths==null) {
				paths = new IOperand[2];
				searchPaths.put(mm, paths);
			}
			paths[1] = path;
		}
		
		return path;
	}
	
	@Override
	public String toString() {
		// When the path cannot be resolved, the saved text is shown after "(wrong)".
		IOperand path = getPath();
		return new StringBuilder("PropertyMapping[")
				.append(id)
				.append(": ")
				.append(path!=null? path : new StringBuilder("(wrong)").append(getPropertyPath()))
				.append("]")
				.toString();
	}
}
