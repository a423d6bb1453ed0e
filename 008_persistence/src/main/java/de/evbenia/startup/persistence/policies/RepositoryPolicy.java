package de.evbenia.startup.persistence.policies;

import java.nio.file.Path;

/**
 * Structure of one repository: a folder of the instance area named like the repository.
 */
public class RepositoryPolicy {

	private final String name;

	public RepositoryPolicy(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Path getFolder() {
		return InstallDirStructurePolicy.getDefault().getInstanceDir().resolve(name);
	}
}
