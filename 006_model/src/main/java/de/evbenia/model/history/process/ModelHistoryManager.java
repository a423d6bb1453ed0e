package de.evbenia.model.history.process;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.process.PropertyHandler.ValueChange;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

/**
 * Follows the changes of the model data. While a transaction is open here (e.g. a data import),
 * every element creation, deletion and value change is collected in it, so that the whole
 * transaction can be undone or rolled back. Values of properties with history are recorded in the
 * data history.
 */
public class ModelHistoryManager extends UndoManager implements IApplicationComponent {

	/**
	 * Whether new properties keep history by default.
	 */
	public static boolean captureHistory;

	private DataHistoryPersistor persistor;

	/**
	 * Number of transactions open on this manager.
	 */
	private int open;

	@Override
	public String getId() {
		return "HistoryManager";
	}

	@Override
	public double getPriorityLevel() {
		return 4.5;
	}

	@Override
	public void initialize(Environment env) {
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		if (pers != null) {
			persistor = new DataHistoryPersistor();
			pers.registerDataSaver(persistor);
			pers.registerDataLoader(persistor);
		}
		rehookEventUpdateListeners();
	}

	@Override
	public void start() {
		// nothing needed here
	}

	@Override
	public void dispose() {
		unhookEventUpdateListeners();
	}

	@Override
	public synchronized void addTransaction(ITransaction tr) {
		open++;
		super.addTransaction(tr);
	}

	@Override
	public synchronized void commitTransaction() {
		open = Math.max(0, open - 1);
		super.commitTransaction();
	}

	/**
	 * The changes made while undoing are not collected.
	 */
	@Override
	public synchronized void rollbackCurrentTransaction() {
		open = Math.max(0, open - 1);
		super.rollbackCurrentTransaction();
	}

	/**
	 * Starts following the data changes again.
	 */
	public void rehookEventUpdateListeners() {
		Notifier.removeListener(this);
		Notifier.addListener(this, this::handleEvent);
	}

	/**
	 * Stops following the data changes, e.g. while the metamodel changes convert the data.
	 */
	public void unhookEventUpdateListeners() {
		Notifier.removeListener(this);
	}

	private void handleEvent(Event e) {
		Object data = e.getData();
		if (persistor != null && data instanceof ValueChange && ((ValueChange) data).value instanceof HistoryEntry) {
			persistor.add((ValueChange) data);
		}
		synchronized (this) {
			if (open > 0 && data instanceof ITransaction) {
				addAndCommitTransaction((ITransaction) data);
			}
		}
	}

	/**
	 * Converts a value with history to a new property type: the entry becomes the converted value,
	 * the former values are converted alike (a default value of the old type becomes the default
	 * of the new one).
	 * @param entry The converted value, null if it could not be converted.
	 */
	public void adaptEntry(HistoryEntry h, IFieldEntry entry, TypeDefinition oldType) {
		h.setEntry(entry);
		for (HistoryEntry p = h.previous; p != null; p = p.previous) {
			IFieldEntry former = p.getEntry();
			if (entry == null || former == null) {
				p.setEntry(null);
			} else {
				p.setEntry(oldType.isDefaultValue(former) ? entry.getType().getDefaultValue() : entry.getType().adaptValue(former.getValue()));
			}
		}
	}

	/**
	 * The changes collected so far cannot be undone against the changed property.
	 */
	public void propTypeChanged(PropertyDefinition pd, TypeDefinition oldType) {
		forgetChanges();
	}

	public void propertyDeleted(PropertyDefinition pd) {
		forgetChanges();
	}

	public void typeDeleted(TypeDefinition td) {
		forgetChanges();
	}

	private void forgetChanges() {
		clearUndoList();
		clearRedoList();
	}

	/** The saver of the values of properties with history; null without a repository persistor. */
	public DataHistoryPersistor getPersistor() {
		return persistor;
	}

}
