/*
 * Checks RepositoriesManager in a temporary instance area: opening creates or requires a
 * repository folder, reopening moves the entry to the end of the recent list, the list survives
 * into a new manager through recentRepositories.txt, and wrong opens are refused without changing
 * the list.
 */
package de.evbenia.startup.persistence.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.startup.persistence.entities.Repository;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoriesManagerTest {

	@TempDir
	Path area;

	@BeforeEach
	void setArea() {
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
	}

	private static List<String> names(RepositoriesManager mgr) {
		return mgr.recentRepositories.stream().map(r -> r.name).collect(Collectors.toList());
	}

	@Test
	void createReopenAndListRecent() throws Exception {
		RepositoriesManager mgr = new RepositoriesManager();
		mgr.open("first", true);
		Repository second = mgr.open("second", true);
		assertTrue(Files.isDirectory(area.resolve("first")));
		// Reopening the existing "first" moves it from position 0 to the end, leaving [second,
		// first].
		mgr.open("first", false);
		assertEquals(List.of("second", "first"), names(mgr));
		// The entry for "second" is the very object open returned, because open reuses an instance
		// already in the list.
		assertSame(second, mgr.recentRepositories.get(0));
		// a later session reads the list back
		assertEquals(List.of("second", "first"), names(new RepositoriesManager()));
	}

	@Test
	void missingOrExistingRepositoryIsRefused() throws Exception {
		RepositoriesManager mgr = new RepositoriesManager();
		assertThrows(NoSuchFileException.class, () -> mgr.open("none", false));
		mgr.open("repo", true);
		// Files.createDirectory fails because the folder exists, before the list is touched, so
		// "repo" is listed once.
		assertThrows(FileAlreadyExistsException.class, () -> mgr.open("repo", true));
		assertEquals(List.of("repo"), names(mgr));
	}
}
