/*
 * Checks that RecentRepositoriesJob's menu entries list the recent repositories newest first, and
 * that running an entry opens that repository. The test creates folders a and b and a
 * recentRepositories.txt that names a and then b. It fetches the entries before setting the
 * RepositoriesManager and expects the labels b, a. After a has been opened, it expects the order
 * a, b.
 */
package de.evbenia.workbench.ui.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecentRepositoriesJobTest {

	@Test
	void theEntriesListTheRecentRepositoriesAndOpenTheChosenOne(@TempDir Path dir) throws Exception {
		System.setProperty("evbenia.instanceArea", dir.toString());
		Files.createDirectories(dir.resolve("a"));
		Files.createDirectories(dir.resolve("b"));
		Files.writeString(dir.resolve("recentRepositories.txt"), "a\nb");
		List<? extends MenuEntry> entries = RecentRepositoriesJob.entryProvider.getEntries();
		// the manager comes after the provider, as at start
		StartUpManager.getDefault().repositoriesMgr.set(new RepositoriesManager());
		assertEquals(List.of("b", "a"), labels(entries));

		// Index 1 is repository a, because the list is shown reversed.
		entries.get(1).run();
		// Polls for up to about 10 seconds until an environment exists.
		for (int i = 0; i < 100 && StartUpManager.getDefault().getEnv() == null; i++)
			Thread.sleep(100);
		assertEquals("a", StartUpManager.getDefault().getEnv().policy.getName());
		assertEquals(List.of("a", "b"), labels(entries));
	}

	private static List<String> labels(List<? extends MenuEntry> entries) {
		return entries.stream().map(MenuEntry::getLabel).collect(Collectors.toList());
	}
}
