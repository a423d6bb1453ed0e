package de.evbenia.importing.process;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ClipboardArray;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.ImportedFields;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.evaluation.process.ParametricFilterCollector;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * This class manages the loading of data from an external sheet and
 * all data-associated tasks in the context of the import.
 * Workbooks (.xls and .xlsx files) as well as clipboard data are analyzed
 * and their content imported appropriately.
 * 
 */
public class ImportDataManager
{
	/**
	 * Developer warnings/debug information.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * The import scheme associated to the data to be loaded.
	 */
	public final ImportSchemeManager schemeMgr;
	
	/**
	 * The root line handler logically contain the imported lines.
	 */
	private TransactionalList<LineWrapper> rootElements = new TransactionalList<LineWrapper>();
	
	/**
	 * Indexed by level: the last typed line at that level, used as parent for the next deeper row.
	 */
	private List<LineWrapper> hierarchy = new ArrayList<LineWrapper>();
	/**
	 * Last line per type, used as parent candidate when there is no cascading child rule.
	 */
	private Map<TypeDefinition, LineWrapper> hierarchyMap = new HashMap<>();
	/**
	 * Types ordered by how recently a line of that type was seen, most recent first.
	 */
	private List<TypeDefinition> hierarchyFifo = new ArrayList<>();
	/**
	 * Level of the first measured row, subtracted from all later levels; -1 until then.
	 */
	private int baseLevel = -1;
	
	/**
	 * Cache for new elements to be created. If the assignment of an element base to a new one has
	 * been decided, the new element should be suggested. This cache maps merge keys to such a suggestion.
	 */
	private Map<String, ImportElementWrapper> newElementsCache = new HashMap<>();
	
	/**
	 * Cache for new elements to be created. If the assignment of an element base to a new one has
	 * been decided, the new element should be suggested. This cache maps merge keys to the owning line handler.
	 * It is used to update the merge key as the original line handler is updated when the "re-use data row"
	 * functionality is triggered.
	 */
	private Map<String, LineWrapper> newLineCache = new HashMap<>();
	/**
	 * During for each line handler the merge keys ({@link #newElementsCache}) are collected. They contain
	 * elements to be added to the global {@link #newLineCache}.
	 */
	private Set<String> lineNewElementsCache = new HashSet<>();
	
	/**
	 * The evaluation context used for the import.
	 */
	public EvaluationContext ctx;
	
	/**
	 * Timestamp for the performance output; each refresh worker resets it.
	 */
	public static long start;

	/**
	 * Is <code>true</code> if there is data to be merged with the model.
	 * Depending on the way the data is fed either {@link #getFirstRow()}
	 * or {@link #rootElements} is inspected ({@link #useFirstLineAsHeadline()}).
	 * @return <code>true</code> if {@link #rootElements} is not empty.
	 */
	public boolean hasData()
	{
		return !rootElements.isEmpty();
	}
	
	/**
	 * If there is data ({@link #hasData()}), the first row
	 * is returned. It may include header information ({@link #useFirstLineAsHeadline()}.
	 * @return <code>null</code> if there is no data, else the data row.
	 */
	public LineWrapper getFirstRow()
	{
		return !rootElements.isEmpty() ? rootElements.get(0) : null;
	}
	
	/**
	 * If there is data ({@link #hasData()}), the first row
	 * is removed and returned. It may include header information.
	 * @return <code>null</code> if there is no data, else the data row.
	 */
	public LineWrapper useFirstLineAsHeadline()
	{
		return !rootElements.isEmpty() ? rootElements.remove(0) : null;
	}
	
	/**
	 * Restores the root line as first line of the {@link #rootElements} list
	 * (e.g. for on/off - functionality of the "use first line as headline" checkbox
	 * @param firstRow The headline row.
	 */
	public void resetFirstLine(LineWrapper firstRow)
	{
		// The containment check keeps repeated toggling of the headline option from inserting the
		// row twice.
		if(firstRow != null && !rootElements.contains(firstRow))
			rootElements.add(0, firstRow);
	}

	public ImportDataManager(ImportSchemeManager schemeMgr)
	{
		this.schemeMgr = schemeMgr;
	}
	
	public ModelKernelManager getKernelManager()
	{
		return (ModelKernelManager) schemeMgr.env.getComponent("KernelManager");
	}
	
	public boolean isLoading()
	{
		return importing;
	}
	
	/**
	 * This main workbook which is considered.
	 */
	private Workbook wb;
	
	/**
	 * The first sheet is considered.
	 */
	private Sheet sheet;
	
	/**
	 * The formula interpretation facility.
	 */
	private FormulaEvaluator evaluator;
	
	/**
	 * Used to speed up the look-up for valid elements.
	 */
	private Map<Object, Map<Object, List<TypedElement>>> cache = new HashMap<>();
	
	/**
	 * CAche for merge mappings as well.
	 */
	private Map<MergeCriterion, Object[]> pCache = new HashMap<>();
	
	/**
	 * Triggered upon start of refresh, re-set at the end of refresh-task.
	 */
	public final BooleanProperty refreshing = new SimpleBooleanProperty();
	
	/**
	 * Identifies the current operation in terms of fail-fast functionality.
	 */
	private boolean importing, stopped, again;
	
	public String getWorksheetName()
	{
		return sheet != null ? sheet.getSheetName() : null;
	}

	/**
	 * Imports data in the format of .xls or .xlsx.
	 * Starts the structure creation.
	 * @param excelToImport
	 * @param task
	 * @throws Exception
	 */
	public void importData(Workbook excelToImport, Task task) throws Exception
	{
		// The evaluation context is created once and kept for later imports.
		if(ctx == null)
			ctx = new EvaluationContext(schemeMgr.getVarMgr().globalContext, schemeMgr.ctx);
		
		importing = true;
		boolean success = createStructure(excelToImport, task);
		importing = false;
		
		if(!success)
			return;
		
		if(ImportModelMerger.PEFORMANCE_TEST)
			System.out.println("Structure created after " + (System.currentTimeMillis() - start) + " ms. ");
		
		if(!schemeMgr.isEmpty())
			refreshMappingAssignment(task, true);
	}
	
	/**
	 * Creates the line structure from the first sheet of the given workbook.
	 * @param excelToImport
	 * @return <code>true</code> if imported.
	 * @throws Exception
	 */
	private boolean createStructure(Workbook excelToImport, Task task) throws Exception
	{
		this.rootElements.startTransaction();
		this.rootElements.clear();
		
		// create structure
		wb = excelToImport;
		
		// only the first sheet is imported
		sheet = wb.getSheetAt(0);
		int rowStart = sheet.getFirstRowNum();
		int rowEnd = sheet.getLastRowNum();

	    int maxColumns = 0;
	    
	    task.startProgressTask(I18NKeys.readingData, rowEnd);
	    
	    for(int rowNum = rowStart; rowNum <= rowEnd; rowNum++)
	    {
	    	task.stepProgress();
	    	Row row = sheet.getRow(rowNum);
	    	
	    	// Missing rows are skipped, and each line keeps its sheet row index, so the indices
	    	// may have gaps.
	    	if(row != null)
	    	{
				ImportedFields fields = createFieldsContainer(row, maxColumns);
		    	
				// find line type and create wrapper
				Object[] result = findLineType(fields);
				TypeDefinition td = (TypeDefinition) result[0];
				LineWrapper line = new LineWrapper(null, td, rowNum);
				populateFields(line, fields);
		    	
		    	// getLastCellNum is one past the last cell index, and -1 for a row without cells,
		    	// which Math.max ignores.
		    	maxColumns = Math.max(maxColumns, (int) row.getLastCellNum());
		    	
		    	if(td != null)
		    	{
		    		if(result[1] != null)
		    			line.typeFilterDoesNotMatch = true;
		    	}
		    	
		    	// mark as suspect
		    	else if(!schemeMgr.isEmpty())
		    		line.suspect = true;
		    	
		    	// add to root
		    	rootElements.add(line);
	    	}
	    }
	    
	    this.rootElements.commitTransaction();
	    
	    return true;
	}
	
	/**
	 * Creates the container from raw data of an XSSF/HSSf format row.
	 * @param row
	 * @param maxColumns
	 * @return
	 */
	private ImportedFields createFieldsContainer(Row row, int maxColumns)
	{
		// fill fields
		ImportedFields fields = new ImportedFields();
		
		// Each row is padded with empty strings up to the widest row read so far, so column
		// indices stay aligned. Earlier, shorter rows are not padded afterwards.
		for(int columnNum = 0; columnNum < row.getLastCellNum() || columnNum < maxColumns; columnNum++)
		{
			Cell cell = row.getCell(columnNum, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
			IElement imported = getCellValue(cell);
			fields.add(imported);
		}
		
		return fields;
	}
	
	/**
	 * Extracts the basic information in terms of type of content from the cell.
	 * Missing cells are treated as empty strings.
	 * @param cell The raw cell object.
	 * @return The element representing the content of the cell internally in accordance with
	 * Evbenia's attribute types.
	 */
	private IElement getCellValue(Cell cell)
	{
    	if(cell == null)
    		return new StringElement("");
    	
        switch(cell.getCellType())
        {
        	case NUMERIC:
        		// Numeric cells with a date format become dates; other numbers become integers or
        		// decimals.
        		if(DateUtil.isCellDateFormatted(cell))
        			return new DateElement(cell.getDateCellValue());
        		
        		double numericValue = cell.getNumericCellValue();
        		return getNumberElement(numericValue);
        		
        	case STRING:
        		return new StringElement(cell.getRichStringCellValue().getString());
        		
        	case FORMULA:
        		CellValue cellValue = getEvaluator().evaluate(cell);
        		switch (cellValue.getCellType())
        		{
        			case NUMERIC:
        				return getNumberElement(cellValue.getNumberValue());
        				
        			case STRING:
        				return new StringElement(cellValue.getStringValue());
        				
        			case BOOLEAN:
        				return new BooleanElement(cellValue.getBooleanValue());
        				
        			default:
        		}
        		
        	// Formula results of any other type reach the blank case and become empty strings.
        	case BLANK:
        		return new StringElement("");
        		
        	case BOOLEAN:
        		return new BooleanElement(cell.getBooleanCellValue());
        		
        	default:
        }
        
        return new StringElement("");
    }
	
	/**
	 * Decides whether the number is an integer or a decimal number.
	 * @param number The given number of type double.
	 * @return The correct type of number element.
	 */
	private IElement getNumberElement(double number)
	{
		// Example: 3.0 gives IntegerElement 3, while 2.5 rounds to 3, differs, and becomes
		// DecimalElement 2.5.
		int iNumber = (int) Math.round(number);
		
		if(number == iNumber)
			return new IntegerElement(iNumber);
		else
			return new DecimalElement(number);
	}
	
	public FormulaEvaluator getEvaluator()
	{
		if(evaluator == null)
			evaluator = wb.getCreationHelper().createFormulaEvaluator();
		
		return evaluator;
	}
	
	/**
	 * Initializes the import with the given clipboard array, breaks if initializing
	 * the filters has been aborted.
	 * @param data The string data with line breaks (excel char format).
	 * @param colSeparator The used separator symbol.
	 * @param task
	 * @throws EvaluationException
	 */
	public void importData(String data, String colSeparator, Task task) throws EvaluationException
	{
		if(ctx == null)
		{
			VariablesManager varMgr = (VariablesManager) schemeMgr.env.getComponent("VariablesManager");
			ctx = new EvaluationContext(varMgr.globalContext, new ValidationContext(varMgr.globalContext.validationCtx));
		}
		
		ClipboardArray cb = new ClipboardArray();
		// An empty separator or "TAB" means tab; otherwise only the first character counts (";;"
		// gives ';').
		char sep = colSeparator.isEmpty() || "TAB".equals(colSeparator) ? '\t' : colSeparator.charAt(0);
		cb.fill(data, -1, -1, sep);
		
		if(ImportModelMerger.PEFORMANCE_TEST)
			System.out.println("ClipboardArray filled after " + (System.currentTimeMillis() - start) + " ms. ");
		
		// Filter values are requested before the data is checked, and aborting ends the import
		// silently. An empty clipboard shows noData and leaves rootElements as they were.
		if(!initializeParametricFilters())
			return;
		
		if(cb.isEmpty())
    	{
            Logger.showMessage(I18NKeys.noData);
            return;
    	}
		
		// create structure
		importing = true;
		createStructure(cb, task);
		importing = false;
		
		if(ImportModelMerger.PEFORMANCE_TEST)
			System.out.println("Structure created after " + (System.currentTimeMillis() - start) + " ms. ");
		
		refreshMappingAssignment(task, true);
	}
	
	public TransactionalList<LineWrapper> getRootElements()
	{
		return rootElements;
	}

	/**
	 * Requests filter values for requested parametric filters if applicable.
	 * @return <code>false</code> if the action has been aborted by the user.
	 */
	private boolean initializeParametricFilters()
	{
		ParametricFilterCollector filterCollector = new ParametricFilterCollector(schemeMgr);
		filterCollector.initialize(ctx);
		return filterCollector.requestFilterValues();
	}

	/**
	 * Inspects all lines individually in terms of hierarchical functionality as well
	 * as in terms of content.
	 * @param cb The clipboard data container.
	 * @param task
	 */
	private void createStructure(ClipboardArray cb, Task task)
	{
		task.startProgressTask(I18NKeys.readingData, cb.getLines().size());
		
		rootElements.clear();
		
		int lastLevel = -1;
		
		List<List<String>> cbArray = cb.getLines();
		
		for(int i=0; i<cbArray.size(); i++)
		{
			task.stepProgress();
			List<String> strings = cbArray.get(i);
			
			ImportedFields fields = new ImportedFields(strings);
			
			// find line type and create wrapper
			Object[] result = findLineType(fields);
			TypeDefinition td = (TypeDefinition) result[0];
			LineWrapper line = null;
			LineWrapper parent = null;
			
			// *** HIERARCHY ***
	    	if(schemeMgr.hasCascadingChildRule())
	    	{
	    		int level = getLevel(strings);
	    		// A row may go at most one level deeper than the previous row, and larger jumps
	    		// are clamped. Example: previous level 0 and this row level 3 give adapted level
	    		// 1, so the parent is hierarchy[0]. The clamped value only chooses the parent; the
	    		// line is stored in hierarchy under its unclamped level.
	    		int adaptedLevel = level > lastLevel+1 ? lastLevel+1 : level;
	    		lastLevel = adaptedLevel;
	    		
	    		try
	    		{
	    			// Only rows inside the configured column range get a parent. In single-column
	    			// mode (start == end) the level is a number and is never out of range. A
	    			// missing hierarchy entry for the parent level leaves parent null.
	    			if(level <= (schemeMgr.hierarchyEnd - schemeMgr.hierarchyStart) - baseLevel || schemeMgr.hierarchyEnd == schemeMgr.hierarchyStart )
		    			parent = adaptedLevel > 0 ? hierarchy.get(adaptedLevel-1) : null;
	    		} catch(IndexOutOfBoundsException e) {}

		    	line = new LineWrapper(parent, td, i);
		    	populateFields(line, fields);
		    	
		    	// Rows deeper than the configured range are marked suspect, and the hierarchy
		    	// value set by getLevel is cleared. They are neither added to root nor remembered
		    	// as parents.
		    	if(level > schemeMgr.hierarchyEnd - schemeMgr.hierarchyStart - baseLevel && schemeMgr.hierarchyEnd != schemeMgr.hierarchyStart)
		    	{
		    		line.suspect = true;
		    		ColumnSegment.hierarchyValue = "";
		    	}
		    	else
		    	{		    	
			    	// add to root
			    	if(level == 0)
			    		rootElements.add(line);
			    	
			    	// Only typed lines whose type filter matched become the parent candidate for
			    	// their level.
			    	if(td != null && result[1] == null)
			    	{
		    			for(int ii=hierarchy.size(); ii<=level; ii++)
		    				hierarchy.add(null);
			    		
			    		hierarchy.set(level, line);
			    	}
	    		}
	    	}
			
			// *** NO HIERARCHY ***
	    	else
	    	{
	    		parent = getParentFromChildRules(td);
	    		
		    	line = new LineWrapper(parent, td, i);
		    	populateFields(line, fields);
		    	
		    	// add to root
		    	if(parent == null)
		    		rootElements.add(line);
		    	
		    	if(td != null && result[1] == null)
		    	{
		    		hierarchyMap.put(td, line);
		    		// Moves this type to the front of the recency list, removing its older entry.
		    		hierarchyFifo.remove(td);
		    		hierarchyFifo.add(0, td);
		    	}
	    	}
	    	
        	if(td != null)
        	{
        		if(result[1] != null)
        			line.typeFilterDoesNotMatch = true;
        	}
		}
	}

	/**
	 * Finds out where a row is located in case of hierarchical excel sheets.
	 * The level of the first inspected row is used as base level.
	 * @param fields The data to be inspected.
	 * @return The level relative to the base level, never negative.
	 */
	private int getLevel(List<String> fields)
	{
		int level = 0;
		int hierarchyStart = schemeMgr.hierarchyStart;
		int hierarchyEnd = schemeMgr.hierarchyEnd;
		
		if(hierarchyStart == -1)
			return 0;
		
		if(hierarchyStart != hierarchyEnd)
		{
			// The level is the position of the first non-empty column in the range, and that value
			// is kept in ColumnSegment.hierarchyValue. Example: start 2, end 4 and fields
			// "a","b","","x": column 2 is empty (level 1), column 3 holds "x", so the level is 1.
			// If all columns are empty, the level is end - start + 1.
			for(int i=hierarchyStart; i<=hierarchyEnd; i++)
			{
				if(i < fields.size() && !"".equals(fields.get(i)))
				{
					ColumnSegment.hierarchyValue = fields.get(i);
					break;
				}
				level++;
			}
		}
		else
		{
			try
			{
				// In single-column mode the cell holds the level as an integer. A non-numeric or
				// missing cell counts as level 0.
				level = Integer.parseInt(fields.get(hierarchyStart));
			} catch(NumberFormatException e) {
				level = 0;
			} catch(IndexOutOfBoundsException e) {
				level = 0;
			}
		}
		// baseLevel is only assigned while negative, so the first row measured by this instance
		// fixes it. All later levels are relative to it and clamped at 0.
		if (baseLevel < 0) 
		{
			baseLevel = level;
		}
		
		level -= baseLevel;
		
		return level >= 0 ? level : 0;
	}
	
	/**
	 * 
	 * NOTE: Only called if hierarchy is turned off.
	 * @param td
	 * @return
	 */
	private LineWrapper getParentFromChildRules(TypeDefinition td)
	{
		TypeDefinition closestParentType = null;
		int index = -1;
		
		for(TypeDefinition baseType : schemeMgr.getChildBaseTypes(td))
		{
			int i = 0;
			
			// hierarchyFifo lists the most recently seen types first. The lowest index is the
			// parent type whose last line is closest above this one.
			for(TypeDefinition stepper : hierarchyFifo)
			{
				if(stepper != baseType)
				{
					i++;
					continue;
				}
				
				if(index == -1 || i < index)
				{
					index = i;
					closestParentType = baseType;
				}
				
				break;
			}
			
			// If no candidate parent type has been seen yet, the first candidate is kept.
			// hierarchyMap has no line for it, so the result is null and the line becomes a root
			// line.
			if(closestParentType == null)
				closestParentType = baseType;
		}
		
		return hierarchyMap.get(closestParentType);
	}

	/**
	 * Based on the loaded content of a line (fields), the type of the
	 * line should be estimated. This means that the first appropriate type is selected
	 * in accordance with the order in the table and also if the filter matches,
	 * which is indicated by the 2nd item of the result.
	 * If there is only one mapping, then this is accepted as type even if the filter does
	 * not match.
	 * @param fields A RAW objects of the excel document.
	 * @return Array of length 2
	 *         [0] The type definition or <code>null</code> if nothing matches.
	 *         [1] <code>null</code> if the filter was ok, else <code>Boolean.FALSE</code>.
	 */
	private Object[] findLineType(ImportedFields fields)
	{
		Object[] result = new Object[2];
		boolean firstTime = true;
		List<TypeMapping> tMappings = schemeMgr.getTypeMappings();
		
		for(TypeMapping tm : tMappings)
		{
			if(tm == null)
				continue;
			
			if(tm.condition == null)
			{
				// A mapping without a condition is only a fallback. The first one found is kept,
				// but any later mapping whose condition evaluates to true replaces it.
				if(firstTime)
				{
					result[0] = tm.getType();
					firstTime = false;
				}
				continue;
			}
			
			IOperand path = tm.condition.getCorrectPath();
			
			if(path == null)
				continue;
			
			try
			{
				for(IElement good : Evaluator.evaluateElement(fields, path, ctx))
				{
					if(good.getBooleanValue())
					{
						result[0] = tm.getType();
						return result;
					}
					else
					{
						// With exactly one type mapping, its type is used even when the condition
						// is false. [1] = FALSE later marks the line as typeFilterDoesNotMatch.
						// Evaluation errors just skip the mapping.
						if(tMappings.size() == 1)
						{
							result[0] = tm.getType();
							result[1] = Boolean.FALSE;
						}
					}
				}
			}
			catch(EvaluationException ex)
			{
				continue;
			}
		}
		
		return result;
	}

	/**
	 * Based on the assigned type, the fields are mapped to cells.
	 * @param line Wrapper that represents the current line.
	 * @param fields The fields to be mapped to cell wrappers.
	 */
	private void populateFields(LineWrapper line, ImportedFields fields)
	{
		line.fields = fields;
		for(int columnNum=0; columnNum<fields.size(); columnNum++)
		{
			List<ColumnMapping> columns = schemeMgr.getColumns(columnNum);
			
			// columns without mapping get a new column mapping
            if(columns == null || columns.isEmpty())
            	schemeMgr.createNewColumn(columnNum, ctx.validationCtx);
            // Fetched again so that a column created just above is included.
            columns = schemeMgr.getColumns(columnNum);
                
	        for(ColumnMapping cm : columns)
	        {
				IElement imported = cm.getImportFieldElement(fields, ctx);
				CellWrapper cell = new CellWrapper(line, cm, imported, ctx);
				line.addCell(cm, cell);
			}
		}
	}
	
	/**
	 * This is one method a variety of methods that associate a LineWrapper
	 * to its corresponding base element (flat or deep, from selected root
	 * element or model-wise);
	 * @param task For keeping track of the current progress.
	 * @throws EvaluationException
	 */
	private void findAllValidElements(Task task) throws EvaluationException 
	{	
		task.startProgressTask(I18NKeys.findElements, getNumberOfElements(rootElements));
		cache.clear();
		// Stale criteria are dropped from pCache, while the element index is rebuilt on every run.
		adaptPCache();
		
		for(LineWrapper line : rootElements)
		{
			if(stopped)
				return;
			
			findValidElements(line, task);
		}
	}
	
	/**
	 * Removes merge criteria that have been deleted or are no longer part of the scheme.
	 */
	private void adaptPCache()
	{
		Iterator<MergeCriterion> it = pCache.keySet().iterator();
		while(it.hasNext())
		{
			MergeCriterion mc = it.next();
			if(!schemeMgr.scheme.mergeCriteria.contains(mc) || mc.isDeleted())
				it.remove();
		}
	}

	/**
	 * Functional block within {@link #findAllValidElements(Task)}.
	 * Requests to find valid for individual rows.
	 * @param line The current line wrapper.
	 * @param task Rergister for progress.
	 * @throws EvaluationException
	 */
	private void findValidElements(LineWrapper line, Task task) throws EvaluationException
	{
		if(stopped)
			return;
		
		task.stepProgress();
		findValidElementsInternal(line);
		
		for(LineWrapper child : line.getChildren())
			findValidElements(child, task);
	}

	/**
	 * Functional block within {@link #findAllValidElements(Task)}.
	 * Inspects matching elements of a line wrapper.
	 * @param line The current line wrapper.
	 */
	public void findValidElementsInternal(LineWrapper line) throws EvaluationException
	{
		if(line.suspect)
			return;
		
		TypeDefinition baseTd = line.getType();
		
		if(line.typeFilterDoesNotMatch && baseTd != null)
		{
			line.base = new ImportElementWrapper(line.getType());
			line.base.segment.lineContext= new EvaluationContext(ctx, ctx.validationCtx);
			
			// A line whose type was accepted despite a failing type filter needs a merge
			// criterion; without one it becomes suspect.
			if(setMostMatchingMergeMapping(line, line.base) == null)
			{
				line.suspect = true;
				line.typeFilterDoesNotMatch = false;
				return;
			}
		}

		line.valid.clear();
		line.validRaw.clear();

		for(MergeCriterion mc : schemeMgr.getMergeMappings(baseTd))
			prepareValidElements(line, mc);
	}
	
	/**
	 * Uses caching to speed up the process.
	 * Triggered for each line and for each merge mapping.
	 * Known mappings are identified and cached.
	 * @param line
	 * @param mc The current merge mapping to be examined.
	 */
	public void prepareValidElements(LineWrapper line, MergeCriterion mc)
	{
		if(mc == null || mc.isDeleted())
			return;

		try
		{
			// pCache: [ << raw path(s) >>  , << full path(s) >> , << test value(s) >> , (mapping)]
			Object[] arr = pCache.get(mc);
			
			// pCache holds four slots per criterion. [0] is the raw path(s), [1] the full path(s),
			// [2] the test value(s) of the current line, and [3] the property mapping of a
			// single-mapping criterion. Slot 2 is overwritten for every line. A
			// NullPointerException anywhere below drops this criterion for the line.
			if(arr == null)
				arr = prepareMappingCache(mc);
			
			arr[2] = prepareTestValue(line, mc);
			
			findValidCandidates(line, mc, arr);
		}
		catch(NullPointerException e)
		{
			// ignore mapping
		}
	}
	
	private Object prepareTestValue(LineWrapper line, MergeCriterion mc)
	{
		if(mc == null || mc.isDeleted())
			return null;

		// (multiple attributes)
		if(mc.propertyMappings.size() > 1)
		{
			Key key = new Key();
			for(PropertyMapping pm : mc.propertyMappings)
				key.elements.add(getTestValue(line, pm));
			return key;
		}

		// (single element)
		else if(mc.propertyMappings.size() == 1)
		{
			PropertyMapping pm = mc.propertyMappings.iterator().next();
			return getTestValue(line, pm);
		}
		
		// (no attributes)
		else
			return null;
	}
	
	private Object[] prepareMappingCache(MergeCriterion mc)
	{
		// pCache: [ << raw path(s) >>  , << full path(s) >> , << test value(s) >> , (mapping)]
		Object[] arr = new Object[4];
		pCache.put(mc, arr);

		// ** DIFFERENT PATHS **
		if(mc.propertyMappings.size() > 1)
		{
			Key key1 = new Key();

			for(PropertyMapping pm : mc.propertyMappings)
				key1.elements.add(getRawPath(pm, mc));
			arr[0] = key1;
			
			Key key2 = new Key();
			for(PropertyMapping pm : mc.propertyMappings)
				key2.elements.add(getFullPath(pm, mc));
			arr[1] = key2;
		}
		
		// ** ATTRIBUTE PATH ***
		else if(mc.propertyMappings.size() == 1)
		{
			PropertyMapping pm = mc.propertyMappings.iterator().next();
			arr[0] = getRawPath(pm, mc);
			arr[1] = getFullPath(pm, mc);
			arr[3] = pm;
		}
		
		return arr;
	}
	
	private void findValidCandidates(LineWrapper line, MergeCriterion mc, Object[] arr)
	{
		List<IElement> matchingRawElements = new ArrayList<>();
		// cache maps a raw path (or a Key of raw paths) to an index from evaluated value to
		// elements of the merge type. The index is built on first use and reused for every line
		// until the next findAllValidElements clears it.
		Map<Object, List<TypedElement>> cache2 = cache.get(arr[0]);

		if(cache2 == null)
			cache.put(arr[0], cache2 = buildCache(mc, arr[0]));
		
		boolean toMany = false;
		
		if(arr[0] instanceof IOperand)
		{
			IOperand path = (IOperand) arr[0];
			
			if(path.isToManyRelationPath())
			{
				toMany = true;
				// For to-many paths the test value is a comma-separated list, and each part is
				// looked up separately. A part is replaced by its first cached element, or kept as
				// the plain string element when nothing matches.
				for(IElement element : splitInput((IElement) arr[2]))
				{
					List<TypedElement> list = cache2.get(element);
					
					if(list != null)
						matchingRawElements.add(list.get(0));
					else
						matchingRawElements.add(element);
				}
			}
		}
		
		if(!toMany)
		{
			List<TypedElement> list = cache2.get(arr[2]);
			
			if(list != null)
				matchingRawElements.addAll(list);
		}
		
		// Raw candidates are recorded only when the full path differs from the raw path, so
		// filters may still reject them, or when the line's type filter did not match.
		if(!arr[1].equals(arr[0]) || line.typeFilterDoesNotMatch)
			if(!matchingRawElements.isEmpty())
				line.validRaw.put(mc, matchingRawElements);
		
		// not matching..
		if(line.typeFilterDoesNotMatch && mc.getMergeType() == line.getType() && matchingRawElements.isEmpty())
		{
			line.suspect = true;
			line.typeFilterDoesNotMatch = false;
		}
		
		// remove if not matching (EVENTUALLY FULL PATHS)
		List<IElement> fullyMatchingElements = new ArrayList<>();
		
		// considerFilters is computed on the first line that reaches this criterion while it is
		// null, and stored on the criterion. Later lines reuse that result.
		if(mc.considerFilters == null)
		{
			boolean considerFilters = false;
			if(line.typeFilterDoesNotMatch && mc.getMergeType() == line.getType())
				considerFilters = true;
			for(PropertyMapping pm : mc.propertyMappings)
			{
				IOperand path = pm.getPath();

				if(path != null && !path.isToManyRelationPath())
					considerFilters |= !arr[1].equals(arr[0]);
			}
			
			mc.considerFilters = considerFilters;
		}
		
		// When filters count, each raw candidate must also match the test value along the full
		// path(s). With a Key, position i pairs full path i with test value i.
		if(mc.considerFilters)
		{
			nextElement: for(IElement te : matchingRawElements)
			{
				if(arr[1] instanceof Key)
				{
					for(int i=0; i<((Key) arr[1]).elements.size(); i++)
					{
						IOperand path = (IOperand) ((Key) arr[1]).elements.get(i);
						IElement testElement = (IElement) ((Key) arr[2]).elements.get(i);
						if(!checkElement(path, (TypedElement) te, testElement))
							continue nextElement;
					}
				}
				else
				{
					if(!checkElement((IOperand) arr[1], (TypedElement) te, (IElement) arr[2]))
						continue nextElement;
				}
				
				fullyMatchingElements.add(te);
			}
			
			if(!fullyMatchingElements.isEmpty())
				line.valid.put(mc, fullyMatchingElements);
		}
		
		else
		{
			if(!matchingRawElements.isEmpty())
				line.valid.put(mc, matchingRawElements);
		}
	}
	
	private Map<Object, List<TypedElement>> buildCache(MergeCriterion mc, Object key)
	{
		Map<Object, List<TypedElement>> cache2 = new HashMap<>();
		
		if(key instanceof Key)
		{
			// collect all elements that could fulfill the criterion
			for(TypedElement te : getKernelManager().getTypeManager(mc.getMergeType()).getElements())
			{
				try
				{
					EvaluationResultSegment segment = new EvaluationResultSegment(te);
					
					Key key2 = new Key();
					for(Object o : ((Key) key).elements)
					{
						IOperand path = (IOperand) o;
						if(path == null)
							continue;
						List<IElement> current = Evaluator.evaluateElement(segment, path, ctx);
						
						IElement c1 = null;
						if(current.size() == 1)
						{
							c1 = current.get(0);
							if (c1 instanceof EvaluationResultSegment)
								c1 = ((EvaluationResultSegment) c1).getElement();
						}
						

						// Missing or default values of base-type paths are indexed as null, in
						// line with getTestValue, which also returns null for them.
						if(path.getResultingType().isBaseType() && (c1 == null || c1.isDefault()))
							c1 = null;
		
						key2.elements.add(c1);
					}
					
					// add to list
					List<TypedElement> list = cache2.get(key2);
					if(list == null)
						cache2.put(key2, list = new ArrayList<>());
					list.add(te);
				}
				
				catch(Exception e)
				{
					// evaluation exceptions can be ignored at this place as they just represent elements that do not match the criterion.
					e.printStackTrace();
				}
			}
			
			return cache2;
		}
		else
		{
			IOperand path = (IOperand) key;
			
			if(path == null)
				return cache2;


			// collect all elements that could fulfill the criterion
			for(TypedElement te : getKernelManager().getTypeManager(mc.getMergeType()).getElements())
			{
				try
				{
					EvaluationResultSegment segment = new EvaluationResultSegment(te);
					List<IElement> current = Evaluator.evaluateElement(segment, path, ctx);
					
					// Only elements with exactly one non-empty result are indexed. Elements with
					// no value or several values never match a single-path criterion.
					if(current.size() == 1)
					{
						IElement c1 = current.get(0);
						if (c1 instanceof EvaluationResultSegment)
							c1 = ((EvaluationResultSegment) c1).getElement();
												
						// add to list
						if(!c1.getStringValue().isEmpty())
						{
							List<TypedElement> list = cache2.get(c1);
							if(list == null)
								cache2.put(c1, list = new ArrayList<>());
							list.add(te);
						}
					}
				}
				
				catch(Exception e)
				{
					// evaluation exceptions can be ignored at this place as they just represent elements that do not match the criterion.
					e.printStackTrace();
				}
			}
			
			return cache2;
		}
	}
	
	private boolean checkElement(IOperand path, TypedElement te, IElement testValue)
	{
		if(path == null)
			return false;
		
		try
		{
			if(testValue == null)
				testValue = new StringElement("");
			
			EvaluationResultSegment segment = new EvaluationResultSegment(te);
			List<IElement> current = Evaluator.evaluateElement(segment, path, ctx);
			
			if(current.size() != 1)
				return false;
			
			IElement c1 = current.get(0);
			if (c1 instanceof EvaluationResultSegment)
				c1 = ((EvaluationResultSegment) c1).getElement();
			
			return c1.equals(testValue);
		}
		
		catch(EvaluationException e)
		{
			// evaluation exceptions can be ignored at this place as they just represent elements that do not match the criterion.
			e.printStackTrace();
		}
		
		return false;
	}

	IOperand calculatePath(IOperand path, TypeDefinition td)
	{
		if(path == null)
			return null;
		
		while(path.getNextSegment() != null)
			path = path.getNextSegment();
		
		while(path != null && path.getParent() != null)
		{
			// Climbs from the last segment towards the root while the segment is a trailing
			// push-through function, sits under a push-through function, has a parent that defers
			// to another relevant segment, or is not based on td. The first segment that passes
			// none of these tests is returned.
			if((path instanceof AbstractPushThroughFunction && path.getNextRegularSegment() == null)
					|| path.getParent() instanceof AbstractPushThroughFunction
					|| (path.getParent().getThisOrNextRelevantSegment() != path.getParent())
					|| path.getBaseType() != td)
				path = path.getParent();
			else
				break;
		}
		
		return path;
	}
	
	private IOperand getRawPath(PropertyMapping pm, MergeCriterion mc)
	{
		IOperand path = pm.getRawPath(mc);

		if(path == null)
		{
			IOperand path2 = pm.getPath();
			if(path2 != null)
			{
				String rule = path2.toString();
				// The path is parsed again from its text to get a separate operand tree. Stripping
				// a leading filter and clearing the filter below then does not alter pm.getPath().
				// The result is cached on the mapping per criterion.
				ParsedRule parsed = new Parser(ctx.validationCtx, path2.getBaseType()).parseAndTest(rule);
				path = parsed.getCorrectPath();
				path = calculatePath(path, mc != null && !mc.isDeleted() ? mc.getMergeType() : null);
			}
			
			if(path instanceof FilterFunction)
				path = path.getNextRegularSegment();
			if(path != null)
				path.setFilter(null);
			pm.setRawPath(mc, path);
		}
		
		return path;
	}
	
	private IOperand getFullPath(PropertyMapping pm, MergeCriterion mc)
	{
		IOperand path = pm.getFullPath(mc);
		if(path == null)
		{
			IOperand path2 = pm.getPath();
			if(path2 != null)
				path = pm.setFullPath(mc, calculatePath(path2, mc.getMergeType()));
		}
		
		return path;
	}

	IElement getTestValue(LineWrapper line, PropertyMapping pm)
	{
		IElement value = null;
        IOperand path = pm.getPath();
        
    	value = line.getCurrentConverted(pm.column);	
		
        // There is no test value for a mapping without a path, or for a base-type value that is
        // missing or default.
        if(path == null || (path.getResultingType().isBaseType() && (value == null || value.isDefault())))
        	return null;
        
        return value;
	}
	
	private void assignAllElements(Task task, boolean reset) throws EvaluationException
	{
		if(task != null)
			task.startProgressTask(I18NKeys.assignElements, getNumberOfElements(rootElements));
		
		// keep track of all assigned elements
		Set<TypedElement> assigned = new HashSet<>();
		
		newElementsCache.clear();
		newLineCache.clear();
		
		for(LineWrapper line : rootElements)
		{
			if(stopped)
				return;
			
			if(task != null)
				task.stepProgress();

			if(assignElementInternal(line, assigned, reset))
				assignChildren(line, task, reset);
		}
	}
	
	public boolean assignElementInternal(LineWrapper line, Set<TypedElement> assigned, boolean reset) throws EvaluationException
	{
		// full reset if re-do
		if(reset)
		{
			// A reset discards the previous element and cell cascades and restores the deleted
			// flag from wasDeleted.
			line.base = null;
			line.deleted = line.wasDeleted;
			for(CellWrapper cell : line.getAllCellWrappers())
				cell.cascade = null;
		}
		
		// ignore line
		if(line.suspect || line.deleted)
			return false;
		
		TypeDefinition td = line.getType();

		// could be null already, reset is used
		if(line.base == null && td != null)
		{
			line.base = new ImportElementWrapper(td);
			line.base.segment.lineContext= new EvaluationContext(ctx, ctx.validationCtx);
		}

		if(line.base == null)
			return false;
		MergeCriterion baseMergeCriterion = setMostMatchingMergeMapping(line, line.base);
		
        List<IElement> candidates = line.getValidsIfNotUnassigned(line.base);
        
        // Without reset, a line that has no candidates left loses its element.
        if(!reset && candidates.isEmpty())
        	line.base.setElement(null);
        
        // find a valid element that was not assigned yet
        for(IElement te : candidates)
        {
        	if(!(te instanceof TypedElement))
        		continue;
        	
        	// With "re-use line element", the first typed candidate is taken even if another line
        	// already holds it. It is then flagged as auto-assigned instead of being skipped.
        	if(schemeMgr.isReuseLineElement())
        	{
        		line.base.setElement(te);
        		if(assigned.contains(te))
        			line.base.setAutoAssigned(true);
        		assigned.add((TypedElement) te);
        		break;
        	}
        	
    		// Otherwise each element goes to the first line that claims it, in row order.
    		// Duplicate rows therefore get different elements, or none.
    		if(!assigned.contains(te))
    		{
            	line.base.setElement(te);
            	assigned.add((TypedElement) te);
            	break;
    		}
        }
        
        // not yet assigned in this run ?!
        if((line.base == null || !line.base.hasElement()))
        {
        	// mark element as new if it is accepted by the mergeCriterion
        	if(baseMergeCriterion == null || baseMergeCriterion.isDeleted())
        		return true;
        	
			// check-only attribute mappings do not allow new elements
			for(PropertyMapping pm : baseMergeCriterion.propertyMappings)
			{
				// A check-only mapping on a base-type or missing path lets the line match existing
				// elements only. Without a match the line becomes suspect.
				if(pm.checkOnly)
				{
					IOperand path = pm.getPath();
					if(path == null || path.getSegmentType().isBaseType())
					{
						line.suspect = true;
						return false;
					}
				}
			}
			
        	// Lines that need a new element share it through the merge key. The first line
        	// registers the key, and later lines with the same key see registerMergeKey return
        	// true.
        	String mergeKey = createNewElementKey(line, baseMergeCriterion);
        	if(registerMergeKey(line.base, mergeKey))
    		{
        		boolean reuse = schemeMgr.isReuseLineElement();
        		// With reuse enabled, a later line is linked to the line that first requested the
        		// element under this key.
        		if(reuse)
        			line.orig = newLineCache.get(mergeKey);
    			line.base.setAssignedToNew(reuse);
    		}
    		else
    		{
    			// The first requester is remembered for the key only if the key was registered
    			// during this line, which lineNewElementsCache tracks. The set is cleared for the
    			// next line.
    			if(lineNewElementsCache.contains(mergeKey))
    				newLineCache.put(mergeKey, line);
    			line.base.unsetAssignedToNew();
    		}
        	lineNewElementsCache.clear();
        }
        else
        	line.base.unsetAssignedToNew();
        
        return true;
	}
	
	/**
	 * Functional block within {@link #assignAllElements(Task, boolean)}.
	 * Requests to assign elements for individual rows (including their children).
	 * @param line The current line wrapper.
	 * @param task registers progress if a task is used.
	 * @throws EvaluationException
	 */
	private void assignChildren(LineWrapper line, Task task, boolean reset) throws EvaluationException
	{			
		if(stopped)
			return;

		if(task != null)
			task.stepProgress();
		assignChildrenInternal(line, reset);
		
		for(LineWrapper childLine : line.getChildren())
		{
			if(!childLine.deleted)
				assignChildren(childLine, task, reset);
		}
	}
	
	private void assignChildrenInternal(LineWrapper line, boolean reset) throws EvaluationException
	{
		if(line.suspect || line.base == null)
			return;
		
		List<LineWrapper> temp = new ArrayList<>();
		temp.addAll(line.getChildren());
		
		for(IOperand childPath : schemeMgr.getChildPaths(line.getType()))
		{
			// determine child path
			if(childPath != null && childPath.isTypeSegment())
				childPath = childPath.getNextSegment();
			if(childPath == null)
				continue;
			
			TypeDefinition target = childPath.getResultingType();
			
			// find child lines that match this type and remove them from list
			List<LineWrapper> childLines = new ArrayList<>();
			Iterator<LineWrapper> it = temp.iterator();
			while(it.hasNext())
			{
				LineWrapper childLine = it.next();
				if(childLine.getType() == target)
				{
					it.remove();
					childLines.add(childLine);
				}
			}
			
			// existing elements not covered by a child line
			List<TypedElement> tempTEs = new ArrayList<>();
			boolean existingAssigned = false;
			
			// For each child line of this path, the existing wrapper is kept unless reset is set;
			// otherwise the wrapper is rebuilt below the parent.
			for(LineWrapper childLine : childLines)
			{
				if(reset)
					childLine.deleted = childLine.wasDeleted;
				ImportElementWrapper wrapper = null;
				if(!reset && childLine.base != null)
					wrapper = childLine.base;
				else
				{
					wrapper = extendElementWrapper(line, childPath);
					wrapper.segment.lineContext= new EvaluationContext(ctx, ctx.validationCtx);
				}
				
				// create all segments in between
				fillIntermediateSegments(wrapper, childLine, true);
				
				// initially, all existing elements are also existing children if they are not accessed
				// this ensures that, when the path is customized, the order of children is stable ,-)
				if(!existingAssigned)
				{
					// Existing children are read once, from the first child line's wrapper. Each
					// child line then removes the element it covers, and what remains are elements
					// no line refers to.
					tempTEs.addAll(wrapper.getExisting(ctx));
					existingAssigned = true;
				}
				
				if(childLine.deleted)
				{
					// A deleted child line with a related entry only excludes its element from the
					// leftovers. One without a related entry is detached from the parent.
					if(childLine.related != null)
						tempTEs.remove(childLine.base.getElement());
					else
						line.removeChild(childLine);
				}
				else
				{
					if(childLine.related == null)
					{
						childLine.base = wrapper;
						tempTEs.remove(childLine.base.getElement());
					}
				}
			}
			
			// no child lines: take the existing children from the parent element
			if(!existingAssigned)
			{
				// Without any child line for this path, all existing children of the parent
				// element are leftovers. The line's own evaluation context is used when it has
				// one.
				try
				{
					EvaluationContext ctx2 = line.base.segment != null && line.base.segment.lineContext != null
							? line.base.segment.lineContext : ctx;
					List<IElement> existing = Evaluator.evaluateElement(line.base.segment, childPath, ctx2);
					for(IElement tew : existing)
					{
						if(!(tew instanceof EvaluationResultSegment))
							continue;
						TypedElement te = ((EvaluationResultSegment) tew).getTypedElement();
						if(te != null)
							tempTEs.add(te);
					}
				}
				catch(EvaluationException e) {}
			}
			
			// Leftover elements become deleted child lines unless the scheme keeps missing
			// children.
			if(!schemeMgr.isKeepMissing())
			{
				// create delete childs
				for(TypedElement oldTE : tempTEs)
					createDeletedWrapper(line, childPath, oldTE);
			}		
		}
		
		// Child lines whose type matches none of the child paths are marked suspect.
		for(LineWrapper childLine : temp)
			childLine.suspect = true;
	}
	
	/**
	 * Creates a cascading structure of base element wrappers to fill
	 * in a cell value to be imported in a structural, non-flat way.
	 * @param line
	 * @param path Path that contains all required raw segments.
	 * @return Wrapper of base element including all its parents up
	 * to the parent (structurally correct).
	 */
	ImportElementWrapper extendElementWrapper(LineWrapper line, IOperand path)
	{
		ImportElementWrapper base = line.base;
		
		if(base == null || path == null)
			return null;
		
		//extend structure
		EvaluationResultSegment cascade = null;
		try
		{
			cascade = Evaluator.extendElementCascade(base.segment, path, ctx);
		} catch(EvaluationException e) {
			// When the cascade cannot be extended, the line's base wrapper itself is returned.
			return base;
		}
		
		// flat in reverse order
		LinkedList<EvaluationResultSegment> segments = new LinkedList<EvaluationResultSegment>();
		// The cascade is collected from the leaf up to the line's base segment and then walked
		// from the base outward.
		while(cascade != null && cascade != base.segment)
		{
			segments.addFirst(cascade);
			cascade = cascade.getParent();
		}
		
		// expand to wrapper structure..
		ImportElementWrapper stepper = base;

		nextSegment: for(EvaluationResultSegment segment : segments)
		{
			// ..if it already exists beneath this line
			for(CellWrapper cell : line.getAllCellWrappers())
			{				
				ImportElementWrapper wrapper = cell.cascade;
				
				while(wrapper != null)
				{					
					// Wrappers already built for another cell of this line are reused when they
					// have the same operand under the same parent. Cells sharing a path prefix
					// therefore share one wrapper chain.
					if(stepper == wrapper.parent && wrapper.segment.operand.equals(segment.operand))
					{
						stepper = wrapper;
						continue nextSegment;
					}
					wrapper = wrapper.parent;	
				}
			}
			stepper = new ImportElementWrapper(stepper, segment);
		}

		return stepper;
	}
	
	private void fillIntermediateSegments(ImportElementWrapper cascade,
			LineWrapper line, boolean forLines) throws EvaluationException
	{
		LinkedList<ImportElementWrapper> wrappers = new LinkedList<ImportElementWrapper>();
		Set<TypeDefinition> used = new HashSet<>();
		
		boolean first = true;
		
		// Walks from the given wrapper up to the line base, and the first step is taken even when
		// the wrapper is the line base. The walk stops at the root, at a base-type segment whose
		// parent was already checked, or at a type already visited. Only non-base-type wrappers
		// are collected, outermost first.
		while(cascade != null && (first || !cascade.segment.isLineBase()))
		{
			first = false;
			
			TypeDefinition td = cascade.segment.getType();
			boolean isBaseType = td.isBaseType();
			
			// nothing there anymore to fill in wrapped elements for
			if(cascade.parent == null || (isBaseType && cascade.parent.existingChecked)
					|| (!isBaseType && used.contains(td)))
				break;
			
			if(!isBaseType)
			{
				wrappers.addFirst(cascade);
				used.add(td);
			}
				
			cascade = cascade.parent;
		}
			
		// convert, set existing if one was assigned and reusing flag
		for(ImportElementWrapper wrapper : wrappers)
		{
			MergeCriterion mc = setMostMatchingMergeMapping(line, wrapper);
			
			PropertyDefinition pd = wrapper.getOperand().getSegmentPropDef();
			// For cell cascades, to-many or unresolved properties are not assigned here; they only
			// take the scheme's keep-missing setting.
			if(!forLines && (pd == null || pd.isToMany()))
			{
				wrapper.keepMissing = schemeMgr.isKeepMissing();
				continue;
			}
			
			wrapper.mergeKey = null;
			
			boolean exists = false;
			boolean stillValid = line.checkStillValid(wrapper, ctx);
			
			// A connected wrapper whose element still satisfies the criterion keeps it.
			if(stillValid && !wrapper.isNotConnected())
				continue;

            String mergeKey = createNewElementKey(line, wrapper.mergeCriterion);
            List<IElement> valids = line.getValidsIfNotUnassigned(wrapper);
            
            wrapper.setAutoAssigned(false);
            for(TypedElement te : wrapper.getExisting(ctx))
            {
		    	// With a single-mapping empty key, the first existing element is taken as is.
		    	// Otherwise only an existing element that is also a candidate is taken.
		    	if("EMPTY_RELATION".equals(mergeKey))
		    	{
		    		wrapper.mergeKey = mergeKey;
		    		wrapper.setElement(te);
			    	exists = true;
			    	break;
		    	}
	    		else if(valids.contains(te))
	    		{
	    			wrapper.setElement(te);
	    			exists = true;
		    		break;
	    		}
            }
            
            if(!exists)
            {
            	if(mergeKey == null)
            	{
            		wrapper.setElement(null);
            		continue;
            	}
            	
    			// mark element as new if it is accepted by the mergeCriterion
            	boolean noNew = false;
        		if(mc != null && !mc.isDeleted())
        		{
        			MergeCriterion baseMC = line.base != null ? line.base.mergeCriterion : null;
        			for(PropertyMapping pm : mc.propertyMappings)
        			{
        				if(pm.checkOnly)
        				{
    						// A check-only mapping forbids a new element. If the mapping also
    						// belongs to the line's base criterion and there are no candidates
    						// (and, for a filter-mismatched line, no raw candidates), the line
    						// becomes suspect and the remaining wrappers are skipped.
    						noNew = true;
    						
        					if(baseMC != null && !baseMC.isDeleted() && baseMC.propertyMappings.contains(pm) && valids.isEmpty()
        							&& (!line.typeFilterDoesNotMatch || line.getRawCandidates().isEmpty()))
        					{
        						line.suspect = true;
        						return;
        					}
        				}
        			}
        		}
            	
				// No element exists, but still valid -> other column fix..
				// BUT: auto-assigned only if unique
				if(!stillValid && valids.size() == 1 && schemeMgr.isJoinUnique())
				{
					// A single candidate is taken automatically only when "join unique" is set and
					// the previous element is no longer valid.
					wrapper.setElement(valids.get(0));
					wrapper.setAutoAssigned(true);
					continue;
				}
				
            	
            	IElement element = wrapper.getElement();
				if(element != null && !valids.contains(element))
            	{
					wrapper.setElement(null);
            	}

				// A new element is considered only when there are no candidates and no check-only
				// mapping. If another wrapper already registered the key, this one is flagged
				// following the join-unique setting.
				if(valids.isEmpty() && !noNew && registerMergeKey(wrapper, mergeKey))
            	{
            		boolean autoAssign = schemeMgr.isJoinUnique();
            		if(element != null)
            			wrapper.setAutoAssigned(autoAssign);
            		else
            			wrapper.setAssignedToNew(autoAssign);
            	}
            }
		}
	}
	
	private MergeCriterion setMostMatchingMergeMapping(LineWrapper line, ImportElementWrapper wrapper) throws EvaluationException
	{
		if(wrapper == null)
			return null;
		
		if(wrapper.mergeCriterion != null && !wrapper.mergeCriterion.isDeleted())
			return wrapper.mergeCriterion;
		
		MergeCriterion candidate = null;
		
		TypeDefinition requiredType = wrapper.segment.getType();
		
		// find most appropriate mapping of possible mappings; without required path matching it has to be unique.
		for(MergeCriterion mc : schemeMgr.getMergeMappings(line.getType()))
		{
			if(mc.isDeleted() || mc.getMergeType() != requiredType)
				continue;

			// A criterion that does not require path matching must match the wrapper uniquely, and
			// a second match raises doubleMergeCriteria. A matching criterion that requires path
			// matching is taken at once and ends the search. The result, null included, is stored
			// on the wrapper, and only a non-deleted stored criterion short-circuits later calls.
			if(!mc.isPathMatchingRequired())
			{
				if(mc.matches(wrapper))
				{
					if(candidate == null)
						candidate = mc;
					else
						throw new EvaluationException(I18NKeys.doubleMergeCriteria);
				}
			}
			else
			{
				if(mc.matches(wrapper))
				{
					candidate = mc;
					break;
				}
			}
		}
		
		wrapper.mergeCriterion = candidate;
		
		return candidate;
	}

	/**
	 * Requests a new element for the given wrapper.
	 * @return <code>true</code> if another instance requested this elements.
	 */
	public boolean requestNewElement(LineWrapper line, ImportElementWrapper wrapper)
	{
		String mergeKey = createNewElementKey(line, wrapper.mergeCriterion);
		boolean reused = registerMergeKey(wrapper, mergeKey);
		
		if(lineNewElementsCache.contains(mergeKey))
			newLineCache.put(mergeKey, line);
		lineNewElementsCache.clear();
		
		return reused;
	}
	
	/**
	 * Registers the current element base for adding an element based on
	 * the given >mergeKey<.
	 * @return <code>true</code> if this does not make sense as a placeholder
	 * is available.
	 */
	private boolean registerMergeKey(ImportElementWrapper wrapper, String mergeKey)
	{
		wrapper.mergeKey = mergeKey;
		
		// null and "EMPTY_RELATION" keys are never registered, so they never share a new element.
		// The key is still stored on the wrapper.
		if(mergeKey == null || "EMPTY_RELATION".equals(mergeKey))
			return false;

		ImportElementWrapper candidate = newElementsCache.get(mergeKey);
		
		if(candidate != null)
		{
			// true only when a different wrapper already owns the key. Registering the owner again
			// returns false.
			if(candidate != wrapper)
				return true;
			else
				return false;
		}
		else
		{
			newElementsCache.put(mergeKey, wrapper);
			lineNewElementsCache.add(mergeKey);
			return false;
		}
	}
	
	private String createNewElementKey(LineWrapper line, MergeCriterion mc)
	{
		if(mc == null || mc.isDeleted())
			return null;
			
		// Example: merge type T with mapping values a and b gives "T,a,b,", and a missing value
		// leaves an empty slot ("T,,b,"). With a single mapping, a missing value yields
		// "EMPTY_RELATION" instead.
		StringBuilder sb = new StringBuilder(mc.getMergeType().getName()).append(',');
		for(PropertyMapping pm : mc.propertyMappings)
		{
			IElement txt = getTestValue(line, pm);
			if(txt == null)
			{
				if(mc.propertyMappings.size() == 1)
					return "EMPTY_RELATION";
				else
					sb.append(',');
			}
			else
				sb.append(txt.getStringValue()).append(',');
		}
		return sb.toString();
	}
	
	/**
	 * Functional block within {@link #refreshMappingAssignment(Task, boolean)}.
	 * Starts request to assign elements for individual rows (including their children).
	 * @throws EvaluationException
	 */
	private void findAllExistingRelatedElements(Task task) throws EvaluationException
	{
		if(task != null)
			task.startProgressTask(I18NKeys.assignRelations, getNumberOfElements(rootElements));
		
		for(LineWrapper line : rootElements)
		{
			if(stopped)
				return;
			
			findExistingRelatedElements(line, task);
		}
	}

	/**
	 * Functional block within {@link #findAllExistingRelatedElements(Task)}.
	 * Inspects matching elements to complete relations of elements.
	 * @param line The current line wrapper.
	 * @param task The register of the current progress.
	 * @throws EvaluationException
	 */
	private void findExistingRelatedElements(LineWrapper line, Task task) throws EvaluationException
	{
		if(task != null)
			task.stepProgress();		
		if(stopped)
			return;

		findExistingRelatedElementsInternal(line);
		
		for(LineWrapper child : line.getChildren())
			findExistingRelatedElements(child, task);
	}
	
	public void findExistingRelatedElementsInternal(LineWrapper line) throws EvaluationException
	{
		if(line.deleted || line.suspect || line.base == null)
			return;
		
		for(CellWrapper cell : line.getAllCellWrappers())
		{			
			// Prepare complete cascade
			PropertyMapping pm = cell.getPropertyMapping();
			IOperand path = pm != null ? pm.getPath() : null;
			if(path != null)
			{
				if(cell.cascade == null)
					cell.cascade = extendElementWrapper(line, path);
				else
					fillValue(cell);
				
				fillIntermediateSegments(cell.cascade, line, false);
			}
			else
				cell.cascade = null;
			
			cell.commitChanges();
		}
		
		// When the line turned suspect during this pass, the new-element keys it registered are
		// withdrawn. A later line with the same key then registers as owner instead of deferring
		// to this one.
		if(line.suspect && !lineNewElementsCache.isEmpty())
		{
			for(String mergeKey : lineNewElementsCache)
				newElementsCache.remove(mergeKey);
		}
		lineNewElementsCache.clear();			
	}


	/**
	 * Fills the set value of a leaf element.
	 * @param cell The cell representing the path of segments.
	 */
	public void fillValue(CellWrapper cell)
	{
    	cell.cascade.fillValue(ctx);
	}

	/**
	 * Counts lines including all descendants, used as progress totals.
	 */
	public int getNumberOfElements(List<LineWrapper> elements)
	{
		int size = 0;
		for(LineWrapper iElement : elements)
		{
			size++;
			size += getNumberOfElements(iElement.getChildren());
		}
		return size;
	}

	/**
	 * index is the next position in fifo handed to a worker. fifo is null while no worker holds a
	 * queue.
	 */
	private int index = 0;
	private List<LineWrapper> fifo;
	private Set<LineWrapper> fifoSet;
	private boolean isRefreshing;

	// TASKS
    private Set<Runnable> tasks = new HashSet<>();

	
	public void cancelRefresh()
	{
		stopped = true;
	}
	
	/**
	 * Refreshes the assignment of all lines. If an import or refresh is running,
	 * it is stopped and the refresh is repeated afterwards.
	 * @param task Shows the current progress to the user.
	 * @param reset
	 * @throws EvaluationException
	 */
	public void refreshMappingAssignment(Task task, boolean reset) throws EvaluationException
	{
		synchronized (this)
		{
			if(importing || refreshing.get())
			{
				// A refresh requested while an import or another refresh is running only asks the
				// running one to stop and repeat. The running refresh reads again at its end and
				// reschedules itself in a new thread with its own reset value. During importData
				// the importing flag is set, but importData then calls this method itself, which
				// clears stopped and again, so a request made during structure creation is
				// absorbed by that call.
				again = stopped = true;
				return;
			}
			
			refreshing.set(true);
			stopped = false;
			again = false;
		}
		
		// Update type assignment etc. only on complete reset
		if(reset)
		{
			// On reset every root line is typed again, and a line that no longer gets a type
			// becomes suspect when the scheme has mappings. Child lines are not retyped here.
			for(LineWrapper line : rootElements)
			{
				Object[] result = findLineType(line.fields);
	        	TypeDefinition td = (TypeDefinition) result[0];
	        	if(td != null)
	        	{
	        		line.setType(td);
		    		if(result[1] != null)
		    			line.typeFilterDoesNotMatch = true;
		    		for(CellWrapper cell : line.getAllCellWrappers())
		    			cell.updateCurrent();
	        	}
	        	else if(!schemeMgr.isEmpty())
	        		line.suspect = true;
			}
		}
		
		task.resetProgress();
		
		
		// The passes depend on each other. Candidates are found first, then elements are assigned
		// and line.base is created, and only lines with a base get their related elements. Each
		// pass returns early once stopped is set, but refreshing is cleared in any case.
		try
		{
		findAllValidElements(task);
		
		if(ImportModelMerger.PEFORMANCE_TEST)
			System.out.println("valid elements found after " + (System.currentTimeMillis() - start) + " ms. ");
		
		task.resetProgress();
		
		
		assignAllElements(task, reset);
		
		if(ImportModelMerger.PEFORMANCE_TEST)
			System.out.println("root elements assigned after " + (System.currentTimeMillis() - start) + " ms. ");
		
		task.resetProgress();
		
		
		findAllExistingRelatedElements(task);
		
		if(ImportModelMerger.PEFORMANCE_TEST)
			System.out.println("existing related elements found after " + (System.currentTimeMillis() - start) + " ms. ");
		
		updateStatus();
		
		}
		finally
		{
			refreshing.set(false);
		}
		
		// again is read and cleared only after refreshing is false. A request arriving after that
		// point starts its own refresh instead of setting again.
		boolean doitAgain = again;
		again = false;
		
		if(doitAgain)
			ExecutionEngine.runInNewThread(new Task(null, true)
			{
				@Override
				public void execute()
				{
					try
					{
						refreshMappingAssignment(this, reset);
					}
					catch(EvaluationException e)
					{
						e.printStackTrace();
					}
				}
			});
	}
	
	private void updateStatus()
	{
		isRefreshing = true;
		queueRefreshCells(rootElements);
		isRefreshing = false;
	}
	
	private void updateStatus(LineWrapper line)
	{
		for(CellWrapper cell : line.getAllCellWrappers())
			cell.updateStatus();
	}
	
	public void queueRefreshCells(List<LineWrapper> lines)
	{
		if(lines.isEmpty())
			return;
		
		synchronized(this)
		{
			if(fifo == null)
			{
				fifo = new ArrayList<>();
				fifoSet = new HashSet<>();
				index = 0;
			}
			
			synchronized(fifoSet)
			{
				fifoSet.addAll(lines);
				fifo.addAll(lines);
			}

			if (tasks.isEmpty())
				checkStartingNewTask();
			else	
				notifyAll();
		}
	}
	
	/**
	 * Starts another worker thread for refreshing the cell status if the queue is large enough
	 * (at most 5 workers).
	 */
	private void checkStartingNewTask()
	{
		// The number of workers grows with the pending lines. The first worker starts for any
		// queued line, the second above 1000, the third above 4000, the fourth above 9000 and the
		// fifth above 16000. There are never more than five. Each worker calls this again under
		// the lock, so workers are added while the queue grows.
		if(fifoSet.size() > 1000 * tasks.size() * tasks.size() && tasks.size() < 5)
		{
		    Runnable task = new Runnable()
		    {
		        @Override
		        public void run()
		        {
		        	start = System.currentTimeMillis();
		        	try
		        	{
			            while (true) 
			            {
			            	LineWrapper line = null;
			            	synchronized(ImportDataManager.this)
			            	{
					            checkStartingNewTask();
					            if (index >= fifo.size()) 
					            {
					            	// While updateStatus is still queueing, an idle worker waits
					            	// for the notifyAll in queueRefreshCells instead of exiting
					            	// early.
					            	if(isRefreshing)
					            		ImportDataManager.this.wait();
					            	
					            	if (index >= fifo.size()) 
					            	{
						            	// The last worker discards the queue, so the next
						            	// queueRefreshCells starts again at index 0.
						            	if (tasks.size() <= 1)
						            	{
						            		fifo = null;
						                	fifoSet = null;
						            	}
						            	tasks.remove(this);
						                return;
					            	}		                
					            }
					            line = fifo.get(index++);
			            	}
			            	
			            	boolean stop;
			            	synchronized(ImportDataManager.this)
			            	{
			            		stop = stopped;
			            		if (stop)
			            			tasks.remove(this);
			            	}
			            	if (stop)
			            		return;	
			            	
				            synchronized(line)
				            {
					            // fifo may list a line more than once when it is queued again
					            // before being processed. Only a pop that still finds the line in
					            // fifoSet updates it, so duplicate entries cost one update.
					            boolean pending;
					            synchronized(fifoSet)
					            {
					            	pending = fifoSet.remove(line);
					            }
					            if(pending)
						            updateStatus(line);
				            }		                
			        	}
		        	}
		        	catch (Exception e)
		        	{
		        		e.printStackTrace();
		        	}
		        }
		    };
			tasks.add(task);
			notifyAll();
	    	ExecutionEngine.runInNewThread(task);
		}
	}
	
	public void reevaluateLine(LineWrapper line) throws EvaluationException
	{
		findValidElementsInternal(line);

		if(line.getParent() == null)
		{
			// A root line's change can alter which elements other root lines claim, so assignment
			// and related passes run for all root lines. A child line only reassigns its parent's
			// children.
			assignAllElements(null, false);
			line.resetExistingChecked();
			findAllExistingRelatedElements(null);
		}
		else
		{
			assignChildren(line.getParent(), null, false);
			line.resetExistingChecked();
			findExistingRelatedElements(line, null);
		}
	}
	
	/**
	 * For react of changes that affect the assignment of children.
	 * NOTE: Also applied to currently deleted children. Relation may be parent cell of modified elements
	 * causing the parent element to match a different (or the same)  criterion.
	 * @param line
	 * @throws EvaluationException
	 */
	public void reassignChildren(LineWrapper line) throws EvaluationException
	{
		assignChildren(line, null, false);
		line.resetExistingChecked();
		findExistingRelatedElements(line, null);
		updateStatus(line);
	}
	
	/**
	 * Generates delete children below the given line.
	 * @param line The parent line.
	 */
	public void createDeletedChildren(LineWrapper line)
	{
		for(IOperand childPath : schemeMgr.getChildPaths(line.getType()))
		{
			// determine child path
			if(childPath != null && childPath.isTypeSegment())
				childPath = childPath.getNextSegment();
			if(childPath == null)
				continue;
			
			// First create wrapper
			ImportElementWrapper wrapper = extendElementWrapper(line, childPath);
			
			for(TypedElement oldTE : wrapper.getExisting(ctx))
			{
				LineWrapper child = createDeletedWrapper(line, childPath, oldTE);
				// Existing children are built through createDeletedWrapper and then marked as not
				// deleted, so they start as kept.
				child.deleted = false;
			}
		}
	}

	private LineWrapper createDeletedWrapper(LineWrapper parent, IOperand path, TypedElement oldTE)
	{
		TypeDefinition td = oldTE.getType();
		LineWrapper dLine = new LineWrapper(parent, td, true);
		dLine.base = new ImportElementWrapper(parent.base, new EvaluationResultSegment(parent.base.segment, path, oldTE));
		
		for(ColumnMapping cm : schemeMgr.getNonEmptyMappings())
		{
			PropertyMapping pm = cm.getPropertyMapping(td);
			if(pm == null)
				continue;
			
			CellWrapper cell = new CellWrapper(dLine, cm, null, ctx);
			ImportElementWrapper wrapper = extendElementWrapper(dLine, pm.getPath());
			// A cell gets its own cascade only when its path reaches beyond the line's base
			// wrapper.
			if(wrapper != dLine.base)
				cell.cascade = wrapper;
			dLine.addCell(cm, cell);
		}
		
		return dLine;
	}
	
	/**
	 * After a value change in the import view all critria need to be removed that have unassigned elements.
	 * Only called if the user changes something.
	 * @param line The row to be inspected.
	 * @param cell The cell to be typed (optional);
	 */
	public void deleteUnassignedMergeCriteria(LineWrapper line, CellWrapper cell)
	{
		// For a relation cell, only criteria using this cell's mapping are cleared. Otherwise the
		// criterion of line.base is cleared, so line.base must not be null here.
		if(cell != null && cell.isRelation())
		{
			for(MergeCriterion mc : schemeMgr.getMergeMappings(line.getType()))
			{
				PropertyMapping pm = cell.getPropertyMapping();
				if(pm != null && !mc.isDeleted() && mc.propertyMappings.contains(pm))
					line.unassigned.remove(mc);
			}
		}
		else
			line.unassigned.remove(line.base.mergeCriterion);
	}
	
    /**
     * Splits the given strings in several new string elements. Elements are separated by
     * the separation symbol. The resulting list is created just of non-empty strings.
     * @return The list of split strings represented as new string elements.
     */
    List<IElement> splitInput(IElement input)
    {
        // Example: "a, ,b " gives "a" and "b".
        String[] parts = input.getStringValue().split(",");
        List<IElement> elements = new ArrayList<>();
        
        for(String part : parts)
        {
            if (!part.trim().isEmpty())
                elements.add(new StringElement(part.trim()));
        }
        
        return elements;
    }
}
