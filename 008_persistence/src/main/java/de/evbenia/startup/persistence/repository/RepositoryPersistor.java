package de.evbenia.startup.persistence.repository;

import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stores the data of the registered savers in the repository and hands it to the registered
 * loaders when the repository is opened. Every save writes one file records/NNNNNNNN.rec holding,
 * per written change item, the saver's description key, the item's length and its bytes.
 */
public class RepositoryPersistor implements IApplicationComponent {

	private final List<IDataSaver> savers = new ArrayList<>();
	private final List<IDataLoader> loaders = new ArrayList<>();
	private final List<Object> history = new ArrayList<>();
	private Path records;
	private int number;

	@Override
	public String getId() {
		return "RepositoryPersistor";
	}

	/**
	 * The data is loaded before the other components start.
	 */
	@Override
	public double getPriorityLevel() {
		return 0.0;
	}

	@Override
	public void initialize(Environment env) {
		records = env.policy.getFolder().resolve("records");
	}

	/**
	 * Hands all stored change items, in the order of saving, to the loaders.
	 */
	@Override
	public void start() throws IOException {
		if (!Files.isDirectory(records))
			return;
		List<Path> files;
		try (Stream<Path> list = Files.list(records)) {
			files = list.sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
			while (in.available() > 0) {
				String key = in.readUTF();
				byte[] item = new byte[in.readInt()];
				in.readFully(item);
				for (IDataLoader loader : loaders)
					if (key.equals(loader.getDescription().getKey()))
						loader.readChangeItem(new DataInputStream(new ByteArrayInputStream(item)));
			}
			number++;
		}
	}

	@Override
	public void dispose() {
		savers.clear();
		loaders.clear();
	}

	public void registerDataSaver(IDataSaver saver) {
		saver.setRepositoryPersistor(this);
		savers.add(saver);
	}

	public void registerDataLoader(IDataLoader loader) {
		loaders.add(loader);
	}

	/**
	 * The records are handed to the savers with the next save, in its ChangeRecord.
	 */
	public synchronized void registerChangesForHistory(List<?> records) {
		history.addAll(records);
	}

	/**
	 * Writes the change items of every dirty saver, in ascending priority, then commits them.
	 * @param task Shows the progress, may be null.
	 */
	public synchronized void doSaveData(Task task) {
		List<IDataSaver> dirty = savers.stream().filter(s -> s.dirty().get() || s.isFinalDirty())
				.sorted(Comparator.comparingDouble(IDataSaver::getPriorityLevel)).collect(Collectors.toList());
		if (dirty.isEmpty())
			return;
		ChangeRecord record = new ChangeRecord(number + 1, new ArrayList<>(history));
		Path file = records.resolve(String.format("%08d.rec", record.number));
		try {
			Files.createDirectories(records);
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
				for (IDataSaver saver : dirty) {
					List<? extends IChangeItem> items = saver.getChangeItems();
					if (task != null)
						task.startProgressTask(saver.getDescription(), items.size());
					for (IChangeItem item : items) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						if (saver.writeChangeItem(item, new DataOutputStream(bytes))) {
							out.writeUTF(saver.getDescription().getKey());
							out.writeInt(bytes.size());
							bytes.writeTo(out);
						}
						if (task != null)
							task.stepProgress();
					}
				}
			}
		} catch (IOException e) {
			// a half written file would spoil the loading of the repository
			try {
				Files.deleteIfExists(file);
			} catch (IOException e1) {}
			Logger.showError(this, I18NKeys.saveProblem, e);
			return;
		}
		number = record.number;
		history.clear();
		for (IDataSaver saver : dirty) {
			saver.commitChanges(record);
			saver.resetFinalDirty();
		}
	}
}
