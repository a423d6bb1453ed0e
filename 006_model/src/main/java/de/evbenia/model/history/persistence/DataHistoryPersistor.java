package de.evbenia.model.history.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.process.PropertyHandler.ValueChange;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Keeps the data history of the repository: a record for every value set on a property with
 * history. New records are saved with the repository, saved ones are read back when it is opened.
 */
public class DataHistoryPersistor implements IDataSaver, IDataLoader {

	/**
	 * Whether the opened repository has data history.
	 */
	public static final BooleanProperty hasHistory = new SimpleBooleanProperty();

	/**
	 * One value set on a property of an element at a time.
	 */
	public static class Record implements IChangeItem {
		public final int typeId;
		public final int pk;
		public final int propId;
		public final long time;
		public final String value;

		public Record(int typeId, int pk, int propId, long time, String value) {
			this.typeId = typeId;
			this.pk = pk;
			this.propId = propId;
			this.time = time;
			this.value = value;
		}
	}

	/**
	 * The saved records, the oldest first.
	 */
	public final List<Record> records = new ArrayList<>();

	private final List<Record> pending = new ArrayList<>();
	private List<Record> saving = new ArrayList<>();
	private final BooleanProperty dirty = new SimpleBooleanProperty();

	public DataHistoryPersistor() {
		hasHistory.set(false);
	}

	/**
	 * Records the value of a change whose property keeps history.
	 */
	public synchronized void add(ValueChange change) {
		HistoryEntry h = (HistoryEntry) change.value;
		pending.add(new Record(change.te.getType().id, change.te.pk, change.pd.id, h.time, h.getStringValue()));
		dirty.set(true);
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor rp) {
		// nothing to keep: the records are complete in themselves
	}

	@Override
	public double getPriorityLevel() {
		return 20.0;
	}

	@Override
	public II18nMsg getDescription() {
		return I18NKeys.historyData;
	}

	@Override
	public BooleanExpression dirty() {
		return dirty;
	}

	@Override
	public synchronized List<Record> getChangeItems() {
		saving = new ArrayList<>(pending);
		return saving;
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
		Record r = (Record) item;
		out.writeInt(r.typeId);
		out.writeInt(r.pk);
		out.writeInt(r.propId);
		out.writeLong(r.time);
		// a text may be longer than writeUTF takes
		byte[] b = r.value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
		return true;
	}

	@Override
	public synchronized void commitChanges(ChangeRecord repositoryChangeSet) {
		records.addAll(saving);
		pending.removeAll(saving);
		dirty.set(!pending.isEmpty());
		hasHistory.set(!records.isEmpty());
	}

	@Override
	public boolean isFinalDirty() {
		return false;
	}

	@Override
	public void resetFinalDirty() {
		// records are never final dirty
	}

	@Override
	public synchronized void readChangeItem(DataInputStream in) throws IOException {
		int typeId = in.readInt();
		int pk = in.readInt();
		int propId = in.readInt();
		long time = in.readLong();
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		records.add(new Record(typeId, pk, propId, time, new String(b, StandardCharsets.UTF_8)));
		hasHistory.set(true);
	}
}
