package de.evbenia.model.ui.history.control;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.history.persistence.DataHistoryPersistor.Record;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

/**
 * Gives the data history records of the repository to the history dialog: grouped by element,
 * within the date range and passing all filters.
 */
public class DataHistoryConnector {

	/**
	 * First and last day of the records shown; null leaves that end open.
	 */
	public final ObjectProperty<LocalDate> fromDate = new SimpleObjectProperty<>(LocalDate.now().minusMonths(1));
	public final ObjectProperty<LocalDate> toDate = new SimpleObjectProperty<>(LocalDate.now());

	public final TransactionalList<HistoryFilter> filters = new TransactionalList<>();

	/**
	 * The saved history is read with the repository, so there is nothing more to load while it
	 * exists.
	 */
	public final ObservableValue<Boolean> hasArchives = DataHistoryPersistor.hasHistory;

	private final TreeItem<Element> root = new TreeItem<>();

	/**
	 * A row of the history tree: an element (group) or one value it was given (entry).
	 */
	public static class Element {

		private final String text;
		private final boolean group;

		Element(String text, boolean group) {
			this.text = text;
			this.group = group;
		}

		public boolean isGroup() {
			return group;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public TreeItem<Element> getRoot() {
		return root;
	}

	public void addFilter() {
		filters.add(new HistoryFilter());
	}

	/**
	 * Rebuilds the tree from the records; may run outside the FX thread.
	 */
	public void applyFilter() {
		Environment env = StartUpManager.getDefault().getEnv();
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		DataHistoryPersistor persistor = ((ModelHistoryManager) env.getComponent("HistoryManager")).getPersistor();
		long from = fromDate.get() != null ? toMillis(fromDate.get()) : Long.MIN_VALUE;
		long to = toDate.get() != null ? toMillis(toDate.get().plusDays(1)) : Long.MAX_VALUE;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Map<String, TreeItem<Element>> groups = new LinkedHashMap<>();
		List<Record> records = persistor != null ? new ArrayList<>(persistor.records) : List.of();
		for (Record r : records) {
			TypeDefinition td = mmm.getUserType(r.typeId);
			PropertyDefinition pd = td != null ? td.propDefs.stream().filter(p -> p.id == r.propId).findFirst().orElse(null) : null;
			String typeName = td != null ? td.getName() : "#" + r.typeId;
			String propName = pd != null ? pd.getName() : "#" + r.propId;
			if (r.time < from || r.time >= to || !filters.stream().allMatch(f -> f.matches(typeName, propName, r.value)))
				continue;
			String key = typeName + " " + r.pk;
			groups.computeIfAbsent(key, k -> new TreeItem<>(new Element(k, true))).getChildren()
					.add(new TreeItem<>(new Element(format.format(new Date(r.time)) + "  " + propName + " = " + r.value, false)));
		}
		FXRunner.runLater(() -> root.getChildren().setAll(groups.values()));
	}

	private static long toMillis(LocalDate date) {
		return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
