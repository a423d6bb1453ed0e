package de.evbenia.startup.environment;

import de.evbenia.startup.persistence.policies.RepositoryPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The opened repository and the components working on it, by id.
 */
public class Environment {

	public final RepositoryPolicy policy;
	public final Map<String, IApplicationComponent> components = new LinkedHashMap<>();

	public Environment(RepositoryPolicy policy) {
		this.policy = policy;
	}

	public Object getComponent(String id) {
		return components.get(id);
	}
}
