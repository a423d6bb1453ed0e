/*
 * Holds a repository's fixed name, used to locate its folder, beside an observable display name
 * that starts equal to it.
 */
package de.evbenia.startup.persistence.entities;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A repository known to the installation.
 */
public class Repository {

	public final String name;
	public final StringProperty displayName;

	public Repository(String name) {
		this.name = name;
		this.displayName = new SimpleStringProperty(name);
	}
}
