package de.evbenia.startup.persistence.policies;

import de.evbenia.persistence.entities.Resource;

import java.nio.file.Path;

/**
 * Where the installation keeps its data: the instance area is the folder named by the setting
 * (system property) evbenia.instanceArea, by default .evbenia in the user's home. It holds one
 * folder per repository and the files of the installation (recent repositories, UI state, ...).
 */
public class InstallDirStructurePolicy {

	public static final String INSTANCE_AREA_SETTING = "evbenia.instanceArea";

	private static InstallDirStructurePolicy singleton;

	private InstallDirStructurePolicy() {}

	public static synchronized InstallDirStructurePolicy getDefault() {
		if (singleton == null)
			singleton = new InstallDirStructurePolicy();
		return singleton;
	}

	public Path getInstanceDir() {
		return Path.of(System.getProperty(INSTANCE_AREA_SETTING, Path.of(System.getProperty("user.home"), ".evbenia").toString()));
	}

	public Resource getInstanceArea() {
		return new Resource(getInstanceDir().toUri());
	}
}
