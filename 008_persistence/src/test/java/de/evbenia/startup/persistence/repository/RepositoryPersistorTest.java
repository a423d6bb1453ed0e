/*
 * Round-trips change items through a RepositoryPersistor whose instance area is a temporary
 * directory. TextSaver hands the persistor its pending Text items and a dirty flag, writes each
 * item as a UTF string, and takes the resulting ChangeRecord in commitChanges. TextLoader collects
 * the strings read back. The test saves twice, then opens a second persistor on the same directory
 * and expects the saved texts and continued record numbering.
 */
package de.evbenia.startup.persistence.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.policies.RepositoryPolicy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryPersistorTest {

	static final II18nMsg DESCRIPTION = new I18NWrapper("texts");

	static class Text implements IChangeItem {
		final String value;
		Text(String value) { this.value = value; }
	}

	/** Saves its pending texts; a text "skip" is not written. */
	static class TextSaver implements IDataSaver {
		final List<Text> pending = new ArrayList<>();
		final SimpleBooleanProperty dirty = new SimpleBooleanProperty();
		ChangeRecord committed;
		public void setRepositoryPersistor(RepositoryPersistor rp) {}
		public double getPriorityLevel() { return 1; }
		public II18nMsg getDescription() { return DESCRIPTION; }
		public BooleanExpression dirty() { return dirty; }
		public List<Text> getChangeItems() { return pending; }
		public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
			// Returning false tells the persistor the item was not written, so "skip" must never
			// reach the loader.
			if ("skip".equals(((Text) item).value))
				return false;
			out.writeUTF(((Text) item).value);
			return true;
		}
		/**
		 * Clearing the pending items and the dirty flag is what lets a later doSaveData see
		 * nothing to save.
		 */
		public void commitChanges(ChangeRecord record) { committed = record; pending.clear(); dirty.set(false); }
		public boolean isFinalDirty() { return false; }
		public void resetFinalDirty() {}
	}

	static class TextLoader implements IDataLoader {
		final List<String> loaded = new ArrayList<>();
		public II18nMsg getDescription() { return DESCRIPTION; }
		public void readChangeItem(DataInputStream in) throws IOException { loaded.add(in.readUTF()); }
	}

	@TempDir
	Path area;

	private RepositoryPersistor open(TextSaver saver, TextLoader loader) throws Exception {
		// The property is set before each persistor is built, so both opens in the test use the
		// same temporary directory.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		RepositoryPersistor pers = new RepositoryPersistor();
		pers.initialize(new Environment(new RepositoryPolicy("repo")));
		pers.registerDataSaver(saver);
		pers.registerDataLoader(loader);
		pers.start();
		return pers;
	}

	@Test
	void savedDataIsLoadedBackOnReopen() throws Exception {
		TextSaver saver = new TextSaver();
		RepositoryPersistor pers = open(saver, new TextLoader());
		saver.pending.add(new Text("a"));
		saver.pending.add(new Text("skip"));
		saver.dirty.set(true);
		pers.registerChangesForHistory(List.of("h1"));
		pers.doSaveData(null);
		// The first record is numbered 1 and carries the history registered just before the save.
		assertEquals(1, saver.committed.number);
		assertEquals(List.of("h1"), saver.committed.history);

		// nothing dirty: no save
		pers.doSaveData(null);
		saver.pending.add(new Text("b"));
		saver.dirty.set(true);
		pers.doSaveData(null);
		// It is 2, not 3, because the save with nothing dirty made no record.
		assertEquals(2, saver.committed.number);

		TextSaver saver2 = new TextSaver();
		TextLoader loader = new TextLoader();
		RepositoryPersistor reopened = open(saver2, loader);
		// Only "a" and "b" come back, in save order; "skip" was never written.
		assertEquals(List.of("a", "b"), loader.loaded);
		saver2.pending.add(new Text("c"));
		saver2.dirty.set(true);
		reopened.doSaveData(null);
		// Numbering continues from the records already on disk, so the new persistor's first
		// record is 3.
		assertEquals(3, saver2.committed.number);
	}
}
