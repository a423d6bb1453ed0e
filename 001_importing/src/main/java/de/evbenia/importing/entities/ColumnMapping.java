/*
 * Represents one import column: the source path text, parsed by an ImportNavRuleManager, and one
 * PropertyMapping for each target type. Cells fetch their mapping by their line's type. getIndex
 * and getImportFieldElement use the parsed path to pick a value from the imported fields.
 * initialize must run before any method that reads the rule manager, because ruleMgr stays null
 * until then.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.undo.UndoManager;
import de.evbenia.importing.process.ImportSchemeManager;
import de.evbenia.importing.ruleparsing.entities.ColumnSegment;
import de.evbenia.importing.ruleparsing.process.ImportNavRuleManager;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ColumnMapping implements IRuleFacade {

	public final ImportSchemeManager mgr;

	/**
	 * Keyed by target type, so each type holds at most one mapping for this column.
	 */
	public Map<TypeDefinition, PropertyMapping> pMappings = new HashMap<TypeDefinition, PropertyMapping>();

	private ImportNavRuleManager ruleMgr;

	public ColumnMapping(ImportSchemeManager mgr) {
		this.mgr = mgr;
	}

	@Override
	public UndoManager getUndoManager() {
		return null;
	}

	public void initialize(String path, ValidationContext ctx) {
		ruleMgr = new ImportNavRuleManager(ctx);
		ruleMgr.setInitialText(path);
	}

	/**
	 * Compares the saved text form of the current rule with the given text exactly.
	 */
	public boolean isSamePath(String columnPath) {
		return ruleMgr.getTextForSave().equals(columnPath);
	}

	@Override
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	public PropertyMapping getPropertyMapping(TypeDefinition td) {
		return pMappings.get(td);
	}

	/**
	 * For an unknown type, the listener registers the mapping at the first non-null base type and
	 * then removes itself. In both branches the mapping's back-reference to this column is set at
	 * once.
	 */
	public void addPropertyMapping(TypeDefinition td, PropertyMapping pm) {
		if(td == null) {
			// register the mapping once the base type becomes known
			pm.getRuleManager().baseTd.addListener(new ChangeListener<TypeDefinition>() {
				@Override
				public void changed(ObservableValue<? extends TypeDefinition> observable, TypeDefinition oldValue,
		                TypeDefinition newValue) {
					if(newValue != null) {
						observable.removeListener(this);
						pMappings.put(newValue, pm);
					}
				}});
		} else {
			pMappings.put(td, pm);
		}
		pm.column = this;
	}

	/**
	 * True when no mapping has a path, and also when there are no mappings at all.
	 */
	public boolean isEmpty() {
		for (PropertyMapping pm : pMappings.values()) {
			if(pm.getPath() != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a zero-based index: a column segment gives its own index, a pattern function's first
	 * operand is decoded, and a number is read as one-based, so "3" gives 2.
	 */
	public int getIndex() {
		IOperand path = ruleMgr.getCorrectPath();
		if (path instanceof ColumnSegment) {
			return ((ColumnSegment)path).getIndex();
		} else if(path instanceof PatternFunction) {
			return ImportUtil.decodeIndex(((PatternFunction) path).operands.get(0).toString());
		} else if (path instanceof NumberOperand) {
			return ((NumberOperand) path).getIntValue() - 1;
		} else {
			// Gives -1 for paths that are neither a column segment, a pattern function nor a number.
			return -1;
		}
	}

	public boolean isPureColumn() {
		IOperand path = ruleMgr.getCorrectPath();
		// Pattern functions and other expressions are not pure columns, even when getIndex can
		// work out an index for them.
		if (path instanceof ColumnSegment || path instanceof NumberOperand) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A number path is a one-based position, so 0 or a value past the field count gives null.
	 * Other paths are evaluated on the fields and the first result is used. An empty result gives
	 * null, and errors are printed and also give null.
	 */
	public IElement getImportFieldElement(ImportedFields fields, EvaluationContext ctx) {
		IElement imported = null;
		IOperand path = getPath();
		if(path instanceof NumberOperand) {
			int index = ((NumberOperand)path).getIntValue() - 1;
			if(index >= 0 && index < fields.size()) {
				imported = fields.get(index);
			}
		} else {
			try {
				List<IElement> list = Evaluator.evaluateElement(fields, path, ctx);
				imported = !list.isEmpty() ? list.get(0) : null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imported;
	}
}
