package de.evbenia.admin.access.entities;

/**
 * A role the current user acts in.
 */
public class Role {

	public final String name;
	/** True if the role grants administrator rights. */
	public final boolean admin;

	public Role(String name, boolean admin) {
		this.name = name;
		this.admin = admin;
	}

	@Override
	public String toString() {
		return name;
	}
}
