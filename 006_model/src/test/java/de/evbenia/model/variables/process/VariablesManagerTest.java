/*
 * Checks that a global variable edited through the variables manager survives a save and a reload
 * of the repository. The test builds a type with one string property and puts an undo manager in
 * place as the variables editor. It then defines a variable over that property, saves the
 * repository, reopens it from the same folder and reads the variable back.
 */
package de.evbenia.model.variables.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.evbenia.core.commands.Transaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.TestRepository;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariablesManagerTest {

	@TempDir
	Path area;

	@Test
	void editedGlobalVariablesAreSavedAndLoadedBack() {
		Environment env = TestRepository.open(area, "repo", true);
		TypeDefinition person = TestRepository.newType(env, "Person");
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		VariablesManager vm = (VariablesManager) env.getComponent("VariablesManager");
		// the editor of the variables hands over its changes
		UndoManager editor = new UndoManager();
		vm.setUndoManager(editor);
		// Whatever fires the update trigger receives every change the editor has collected as the
		// trigger's data.
		vm.updateTrigger.addListener(t -> t.setData(editor.collectOverallChanges()));
		VariableDefinition var = new VariableDefinition("names", vm.globalContext.validationCtx);
		var.ruleMgr.setText("Person.name");
		vm.globalContext.validationCtx.addVariable(var);
		// An empty committed transaction leaves the editor with undo history, so the save has
		// pending changes to take over.
		editor.addAndCommitTransaction(new Transaction() {});

		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).doSaveData(null);
		// Saving must have drained the editor's undo transactions.
		assertFalse(editor.hasUndoTransactions());

		env = TestRepository.open(area, "repo", false);
		vm = (VariablesManager) env.getComponent("VariablesManager");
		var = vm.globalContext.validationCtx.variables.get(0);
		assertEquals("names", var.getName());
		// A non-null path shows that the rule "Person.name" resolves again against the reloaded
		// metamodel.
		assertNotNull(var.getCorrectPath());
	}
}
