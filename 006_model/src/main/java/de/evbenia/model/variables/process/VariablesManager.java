package de.evbenia.model.variables.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;

/**
 * Holds the global context of the repository, the root of all validation and evaluation contexts,
 * with the global variables. The variables are saved with the repository when their editor has
 * changes, and loaded back once the metamodel is known.
 */
public class VariablesManager implements IApplicationComponent {

	public EvaluationContext globalContext;

	/**
	 * Fired to learn the changes of the variables since the last save: the listeners (the editor
	 * of the variables) set them as the data.
	 */
	public final ChangeTrigger<List<IChangeOperation>> updateTrigger = new ChangeTrigger<>();

	/**
	 * The undo manager of the editor of the variables.
	 */
	private UndoManager undoManager;

	/**
	 * The latest saved variables, read when the repository is opened.
	 */
	private byte[] loaded;

	@Override
	public String getId() {
		return "VariablesManager";
	}

	/**
	 * After the metamodel manager.
	 */
	@Override
	public double getPriorityLevel() {
		return 3.5;
	}

	@Override
	public void initialize(Environment env) {
		globalContext = new EvaluationContext(null, new ValidationContext(env));
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		if (pers != null) {
			Persistor p = new Persistor();
			pers.registerDataLoader(p);
			pers.registerDataSaver(p);
		}
	}

	/**
	 * Builds the loaded variables: first all of them, so that the rules find each other, then
	 * their rules.
	 */
	@Override
	public void start() throws IOException {
		if (loaded == null) {
			return;
		}
		ValidationContext ctx = globalContext.validationCtx;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(loaded));
		List<VariableDefinition> vars = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			VariableDefinition var = new VariableDefinition(in.readUTF(), ctx);
			var.ruleMgr.setBaseType(in.readUTF(), true);
			ctx.addVariable(var);
			vars.add(var);
		}
		for (VariableDefinition var : vars) {
			var.ruleMgr.setInitialText(in.readUTF());
		}
		loaded = null;
	}

	@Override
	public void dispose() {
		globalContext.validationCtx.clear();
	}

	/**
	 * Drops the value of the variable, so that it is evaluated anew, and tells the rules using it.
	 */
	public void evaluateGlobalVariable(VariableDefinition var) {
		globalContext.clearVariableValues(Set.of(var));
		var.changeTrigger.changed(var);
	}

	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	/**
	 * Saves all global variables as one item.
	 */
	private class Persistor implements IDataSaver, IDataLoader, IChangeItem {

		@Override
		public void setRepositoryPersistor(RepositoryPersistor rp) {
			// nothing to keep: the variables are saved as a whole
		}

		@Override
		public double getPriorityLevel() {
			return 5.0;
		}

		@Override
		public II18nMsg getDescription() {
			return I18NKeys.variables;
		}

		/**
		 * Asked afresh on every call: changed while the editor has changes.
		 */
		@Override
		public BooleanExpression dirty() {
			return Bindings.createBooleanBinding(() -> {
				List<IChangeOperation> changes = updateTrigger.changed();
				return changes != null && !changes.isEmpty();
			});
		}

		@Override
		public List<IChangeItem> getChangeItems() {
			return List.of(this);
		}

		@Override
		public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
			List<VariableDefinition> vars = new ArrayList<>(globalContext.validationCtx.variables);
			out.writeInt(vars.size());
			for (VariableDefinition var : vars) {
				out.writeUTF(var.getName());
				out.writeUTF(var.getBaseType() != null ? var.getBaseType().getName() : "");
			}
			for (VariableDefinition var : vars) {
				out.writeUTF(var.ruleMgr.getTextForSave());
			}
			return true;
		}

		/**
		 * The saved changes are no longer to be undone.
		 */
		@Override
		public void commitChanges(ChangeRecord repositoryChangeSet) {
			updateTrigger.setData(null);
			if (undoManager != null) {
				undoManager.clearUndoList();
			}
		}

		@Override
		public boolean isFinalDirty() {
			return false;
		}

		@Override
		public void resetFinalDirty() {
			// the variables are never final dirty
		}

		@Override
		public void readChangeItem(DataInputStream in) throws IOException {
			loaded = in.readAllBytes();
		}
	}
}
