package de.evbenia.core.facades;

import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.NewElementJob;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * An element whose existence is managed with undo. A "new" element is a placeholder (e.g. the
 * new line of a table) until it is first used.
 */
public class ManagedElement implements IManaged {

	/**
	 * Fires when the new placeholder has been used and became a real element.
	 */
	public final ChangeTrigger<Void> usedTrigger = new ChangeTrigger<>();

	private final BooleanProperty deleted = new SimpleBooleanProperty();
	private boolean isNew;

	/**
	 * Hook called after the element has been loaded or created; does nothing by default.
	 */
	public void initialize() {
	}

	/**
	 * Records the creation of a new placeholder as a {@link NewElementJob} on mgr (if given).
	 */
	@Override
	public boolean use(UndoManager mgr) {
		if (!isNew)
			return false;
		isNew = false;
		if (mgr != null) {
			NewElementJob job = new NewElementJob();
			job.element = this;
			mgr.addAndCommitTransaction(job);
		}
		usedTrigger.changed();
		return true;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public boolean isDeleted() {
		return deleted.get();
	}

	@Override
	public void setDeleted(boolean deleted) {
		this.deleted.set(deleted);
	}

	public BooleanProperty deletedProp() {
		return deleted;
	}

	public II18nMsg getDescription() {
		return new I18NWrapper(toString());
	}

}
