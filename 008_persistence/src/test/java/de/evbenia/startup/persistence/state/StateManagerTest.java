/*
 * Checks that the default StateManager, with its instance area set to a temporary directory,
 * reports a chapter only after a value is added to it, returns that value as a number, and writes
 * it to state.properties in that directory under the key "Dialog/x".
 */
package de.evbenia.startup.persistence.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateManagerTest {

	@TempDir
	Path area;

	@Test
	void stateIsKeptInTheInstanceArea() throws Exception {
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StateManager stm = StateManager.getDefault();
		assertFalse(stm.hasChapter("Dialog"));
		stm.add("Dialog", "x", "12");
		assertTrue(stm.hasChapter("Dialog"));
		assertEquals(12, stm.getInt("Dialog", "x"));
		Properties saved = new Properties();
		try (InputStream in = Files.newInputStream(area.resolve("state.properties"))) {
			saved.load(in);
		}
		// The file stores the value as the string "12" under the chapter and key joined by a
		// slash, while getInt above returns it parsed as a number.
		assertEquals("12", saved.getProperty("Dialog/x"));
	}
}
