/*
 * Runs startup end to end in a temporary instance area: the contributed service checks the licence
 * and sets up the repository manager, then selecting a new repository creates its folder and
 * publishes an environment holding the persistor component. A second test loads the message files
 * of the modules and checks that English is chosen.
 */
package de.evbenia.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.LanguageHandler;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartUpManagerTest {

	@TempDir
	Path area;

	@Test
	void startThenSelectRepositoryPublishesEnvironment() {
		// getInstanceDir reads this property on each call, so the new repository folder lands in
		// the temporary directory.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		// the contributed service runs the licence check and offers the repositories
		ContributionManager.getDefault().startServices(false);
		// The licence stays unset, yet start still goes on to set the repository manager.
		assertNull(AccessControlObservables.license.get());
		assertNotNull(sum.repositoriesMgr.get());

		sum.selectRepository("repo", true);
		Environment env = sum.environment.get();
		assertEquals("repo", env.policy.getName());
		assertTrue(env.getComponent("RepositoryPersistor") instanceof RepositoryPersistor);
		assertTrue(Files.isDirectory(area.resolve("repo")));
	}

	@Test
	void messagesOfTheModulesAreCollected() {
		LanguageHandler.getDefault().collectI18NMessages();
		assertEquals("en", I18NMessages.getLanguage());
		assertEquals("The data could not be saved in the repository.", I18NMessages.getMessage(I18NKeys.saveProblem));
	}
}
