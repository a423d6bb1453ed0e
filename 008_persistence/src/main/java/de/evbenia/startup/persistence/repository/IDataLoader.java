package de.evbenia.startup.persistence.repository;

import de.evbenia.core.logging.II18nMsg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Implementing classes read back what an {@link IDataSaver} contributed to a repository. When a
 * repository is opened, the RepositoryPersistor hands every stored change item, in the order of
 * saving, to the loaders whose description has the key of the saver's description.
 */
public interface IDataLoader {

	/**
	 * The same description as the saver whose change items this loader reads.
	 */
	public II18nMsg getDescription();

	/**
	 * Read one change item, as the saver wrote it with writeChangeItem.
	 */
	public void readChangeItem(DataInputStream in) throws IOException;

}
