/*
 * Tests the model history on a repository opened by TestRepository in a JUnit temp directory. The
 * first test checks that an ImportTransaction groups changes: rollback deletes the elements it
 * created and restores changed values, and a committed transaction is undone and redone as one
 * step. The second test checks that a property with history keeps its previous value in a
 * HistoryEntry. It also checks that DataHistoryPersistor's hasHistory flag turns true when data is
 * saved and stays true after reopening.
 */
package de.evbenia.model.history.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.TestRepository;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.transactions.ImportTransaction;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelHistoryManagerTest {

	@TempDir
	Path area;

	Environment env;
	PropertyDefinition name;
	TypeManager people;

	/**
	 * Each test calls open itself, which defines Person with a string name on the new repository
	 * and keeps its type manager for creating elements and checking deletion.
	 */
	private void open() {
		env = TestRepository.open(area, "repo", true);
		TypeDefinition person = TestRepository.newType(env, "Person");
		name = new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		people = ((ModelKernelManager) env.getComponent("KernelManager")).getTypeManager(person);
	}

	@Test
	void theChangesOfAnImportAreRolledBackAndUndoneAsOne() throws Exception {
		open();
		ModelHistoryManager hMgr = (ModelHistoryManager) env.getComponent("HistoryManager");
		TypedElement ann = people.newElement();
		// "Ann" is set before any transaction, so it is the value the rollback and the undo return
		// to.
		PropertyHandler.setFieldEntry(ann, name, new StringElement("Ann"));

		hMgr.addTransaction(new ImportTransaction());
		TypedElement added = people.newElement();
		PropertyHandler.setFieldEntry(ann, name, new StringElement("Bea"));
		// Rollback reverts both steps made inside the transaction: added is deleted and the name
		// goes back from Bea to Ann.
		hMgr.rollbackCurrentTransaction();
		assertTrue(people.isDeleted(added));
		assertEquals(new StringElement("Ann"), ann.getProperty(name));

		hMgr.addTransaction(new ImportTransaction());
		PropertyHandler.setFieldEntry(ann, name, new StringElement("Cid"));
		hMgr.commitTransaction();
		// One undo reverts the whole committed transaction, and one redo applies it again.
		hMgr.undo();
		assertEquals(new StringElement("Ann"), ann.getProperty(name));
		hMgr.redo();
		assertEquals(new StringElement("Cid"), ann.getProperty(name));
	}

	@Test
	void valuesOfPropertiesWithHistoryAreRecordedAndSaved() throws Exception {
		open();
		// With HIST_YES, the stored value becomes a HistoryEntry after the second set, and its
		// previous field holds "Ann".
		name.history = PropertyDefinition.HIST_YES;
		TypedElement ann = people.newElement();
		PropertyHandler.setFieldEntry(ann, name, new StringElement("Ann"));
		PropertyHandler.setFieldEntry(ann, name, new StringElement("Bea"));
		HistoryEntry h = (HistoryEntry) ann.getValueIfExist(name);
		assertEquals("Ann", h.previous.getStringValue());
		// Nothing has been saved yet, so the flag is still false.
		assertFalse(DataHistoryPersistor.hasHistory.get());

		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).doSaveData(null);
		assertTrue(DataHistoryPersistor.hasHistory.get());
		// The repository is opened again from the same directory, and the flag stays true after
		// loading.
		TestRepository.open(area, "repo", false);
		assertTrue(DataHistoryPersistor.hasHistory.get());
	}
}
