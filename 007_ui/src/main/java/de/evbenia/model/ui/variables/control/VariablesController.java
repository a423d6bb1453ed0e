/*
 * Keeps a transactional list of VariableFacade rows in step with the variables of a
 * ValidationContext and applies edits from those rows back to that context. After construction,
 * initialize binds the context: a list listener refills the rows whenever the context's variables
 * change, matching facades to definitions by identity. With a VariablesManager present, edits also
 * re-evaluate global variables, only admins may edit, and update triggers carry the undo manager's
 * collected changes. adaptVarName turns a requested name into one not yet used by any type,
 * property or other variable.
 */
package de.evbenia.model.ui.variables.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;

public class VariablesController implements IElementManager {

	/*
	 * Maybe null, i.e. only used for editing/viewing elements.
	 */
	public final VariablesManager mgr;
	/**
	 * Null until initialize is called; the listener, getTypes, updateVariable and adaptVarName all
	 * read it.
	 */
	public ValidationContext validationCtx;

	public final TransactionalList<VariableFacade> variables = new TransactionalList<>();

	private final UndoManager undoManager;

	private TwoParamFunction<VariableDefinition,VariableFacade,Boolean> mapper = (p,c) -> isSameVariable(p,c);

	private Function<VariableDefinition,VariableFacade> factory = def -> new VariableFacade(def,this);

	/**
	 * Ignores the change argument and refills the rows from the whole context list, so it can also
	 * be called with null for the first fill.
	 */
	private ListChangeListener<VariableDefinition> listener = c -> ListBinding.fill(validationCtx.variables, variables, factory, mapper, null);

	public VariablesController(VariablesManager mgr) {
		this.mgr = mgr;
		undoManager = new VariablesUndoManager();
		// The manager and this controller share one undo manager, which hookListeners later reads
		// change data from.
		mgr.setUndoManager(undoManager);
		hookListeners();
	}

	/*
	 * Only for editing/viewing.
	 */
	public VariablesController(UndoManager undoMgr) {
		// No listeners are hooked here, so update triggers get no change data from this
		// controller.
		this.mgr = null;
		this.undoManager = undoMgr;
	}

	public List<TypeDefinition> getTypes() {
		if (validationCtx != null) {
			return validationCtx.getAllAffectedTypes().stream()
					.sorted( (t1,t2) -> {
						return t1.getName().compareTo(t2.getName());
					})
					.collect(Collectors.toList());
		} else {
			return Collections.emptyList();
		}
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	@Override
	public void initialize() {
		// Reads mgr.globalContext, so this form fits only the manager constructor; with the
		// editing constructor mgr is null and the two-argument form must be used.
		initialize(null,mgr.globalContext.validationCtx);
	}

	public void initialize(List<VariableDefinition> variableDefs, ValidationContext ctx) {
		validationCtx = ctx;	
		if (variableDefs != null) {
			for ( VariableDefinition var: variableDefs ) {
				validationCtx.addVariable(var);
			}
		}
		validationCtx.variables.addListener(listener);
		// Performs the first fill at once, since the listener only fires on later changes.
		listener.onChanged(null);
		variables.enableNewElement(unused -> {
			// A new row gets a facade with no definition.
			return factory.apply(null);
		});
	}

	@Override
	public boolean checkEditAllowance() {
		// Without a manager, editing is always allowed; with one, only the admin role may edit.
		if ( mgr != null && AccessControlObservables.isAdminRole() == false) {
			return false;
		}
		return true;
	}
	
	public void updateVariable(VariableFacade facade) {
		final VariableDefinition var = facade.getVariable();
		// A facade marked deleted removes its variable from the context; any other adds it.
		if (facade.isDeleted() == false) {
			validationCtx.addVariable(var);
		} else {
			validationCtx.removeVariable(var);
		}		
		if (mgr != null) {
			mgr.evaluateGlobalVariable(var);			
		}
	}

	String adaptVarName(String name, VariableFacade target) {

		// Any "_#" and all text after it are cut off below, then the loop adds "_#n" with n from 2
		// until unused; e.g. "speed_#3" with "speed" and "speed_#2" taken comes out as "speed_#3",
		// if adaptName leaves it unchanged.
		name = MetaModelManager.adaptName(name);

		int pos = name.lastIndexOf("_#");
		int appendix = -1;
		if (pos >= 0) {
			try {
				appendix = Integer.parseInt(name.substring(pos+"_#".length()));
				name = name.substring(0,pos).trim();
			} catch (NumberFormatException noNum) {
				// Don't care.
			}				
		}
		name = name.replaceAll("_#","");
		if (appendix >= 0) {
			name += "_#"+appendix;
		}
		pos = name.indexOf("_#");
		if (pos >= 0) {
			name = name.substring(0,pos);
		}
		name = name.trim();

		int count = 1;
		final List<String> names = new ArrayList<>();

		/*
		 * Collect relevant names.
		 */
		for (final TypeDefinition type: validationCtx.getAllAffectedTypes()) {
			names.add(type.getName());
			for (final PropertyDefinition pd: type.propDefs) {
				names.add(pd.getName());
			}
		}		
		for (final VariableDefinition var: validationCtx.getAllVariables()) {
			// The variable being renamed is skipped so it does not clash with its own current
			// name.
			if (target == null || var != target.getVariable()) {
				names.add(var.getName());
			}
		}

		String sName = name;
		do {
			name = sName+(count > 1 ? "_#"+count : "");
			count++;
		}
		while (names.contains(name));

		return name;
	}

	/**
	 * General listeners to data.
	 * 
	 */
	private void hookListeners() {
		if ( mgr != null ) {
			mgr.updateTrigger.addListener(trigger -> {
				// Each update trigger is handed the undo manager's collected overall changes as
				// its data.
				trigger.setData(undoManager.collectOverallChanges());
			});
		}
	}

	// -------------------------------------------------------------------------------------
	// Transactional list related code

	private static Boolean isSameVariable(VariableDefinition v, VariableFacade f) {
		// Matches by reference, so a facade only stands for the exact definition object it wraps.
		if (f.getVariable() == v) {
			return true;			
		}
		return false;
	}

}
