package de.evbenia.startup.persistence.repository;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Implementing classes can contribute to a DataRepostiory.
 */
public interface IDataSaver {

	/**
	 * Set the repository persistence helper object.
	 */
	public void setRepositoryPersistor(RepositoryPersistor rp);

	/**
	 * An arbitrary value to describe the level of priority when saving.
	 */
	public double getPriorityLevel();

	/**
	 * An meaningful saver name.
	 */
	public II18nMsg getDescription();

	/**
	 * To observe changes in the element.
	 */
	public BooleanExpression dirty();

	/**
	 * Returns a List<? extends IChangeItem> of items that are to be save if the element is dirty.
	 */
	public List<? extends IChangeItem> getChangeItems() throws IOException;

	/**
	 * Save individual IChangeItem. Returns true for successful save operation.
	 */
	public boolean writeChangeItem(IChangeItem basicitem, DataOutputStream fos) throws IOException;

	/**
	 * After completion of save operation.
	 * 
	 * @param repositoryChangeSet
	 *            - meta-data concerning the ChangeRecord.
	 */
	public void commitChanges(ChangeRecord repositoryChangeSet);

	/**
	 * Is there still changes that have not been committed?
	 */
	public boolean isFinalDirty();

	/**
	 * Reset final dirty flag.
	 */
	public void resetFinalDirty();

}
