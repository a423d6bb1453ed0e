/*
 * Checks how ResourceManager.createResource turns a location into a full path: spaces in a URL's
 * path, query and fragment are percent-encoded, escapes already present are kept, and a plain file
 * path comes back as the platform's path string.
 */
package de.evbenia.persistence.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ResourceManagerTest {

	@Test
	void urlIsEncodedAndPathStaysPath() {
		assertEquals("http://host/a%20b?q=c%20d#e%20f", ResourceManager.createResource("http://host/a b?q=c d#e f").getFullPath());
		assertEquals(Path.of("/tmp/a b").toString(), ResourceManager.createResource("/tmp/a b").getFullPath());
	}

	@Test
	void escapesAlreadyInTheLocationAreKept() {
		assertEquals("http://host/a%20b%20c", ResourceManager.createResource("http://host/a%20b c").getFullPath());
	}
}
