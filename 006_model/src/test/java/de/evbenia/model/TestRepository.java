/*
 * Test helper that opens repositories in a temporary area through the regular startup path and
 * adds user types to their metamodel.
 */
package de.evbenia.model;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.nio.file.Path;

/**
 * Opens a repository in a test's instance area as the program does: StartUpManager builds the
 * environment with the components provided as services.
 */
public class TestRepository {

	/**
	 * Points the instance area at the given directory, disposes every component of any environment
	 * left by an earlier call and clears that environment, so that reopening a saved repository
	 * starts from new components; isNew is passed on to selectRepository as it is.
	 */
	public static Environment open(Path area, String name, boolean isNew) {
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		if (sum.getEnv() != null) {
			sum.getEnv().components.values().forEach(IApplicationComponent::dispose);
			sum.environment.set(null);
		}
		sum.repositoriesMgr.set(new RepositoriesManager());
		sum.selectRepository(name, isNew);
		return sum.getEnv();
	}

	public static TypeDefinition newType(Environment env, String name) {
		TypeDefinition td = new TypeDefinition();
		td.setName(name);
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		mmm.getMetaModel().addType(td);
		mmm.dirtyRegistered = true;
		return td;
	}
}
