package de.evbenia.core.explorer;

/**
 * The description of a view, shown as an explorer entry.
 */
public interface IViewDescription extends IExplorerEntry {

	int getID();

	void setID(int id);

	String getName();

	void setName(String name);

	void setState(int state);

}
