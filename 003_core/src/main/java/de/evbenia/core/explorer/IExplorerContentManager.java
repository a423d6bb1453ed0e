package de.evbenia.core.explorer;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.utils.ChangeTrigger;

/**
 * Provides the content of the explorer: its sections and their entries.
 */
public interface IExplorerContentManager {

	TransactionalList<? extends ExplorerEntryContainer<?>> getSections();

	/**
	 * Fires when the sections have been loaded.
	 */
	ChangeTrigger<?> structureLoadedTrigger();

	/**
	 * Fires with the new entry as data when an entry has been created.
	 */
	ChangeTrigger<?> elementCreatedTrigger();

	/**
	 * @return the row of the entry in the expanded explorer tree.
	 */
	int getIndex(IExplorerEntry entry);

}
