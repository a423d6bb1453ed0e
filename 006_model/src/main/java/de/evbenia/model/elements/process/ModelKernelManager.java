package de.evbenia.model.elements.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.events.ElementDeletedEvent;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;

/**
 * Owns the elements of the repository: one {@link TypeManager} per type. The elements are saved
 * with the repository as one snapshot per changed type (its active elements with their values and
 * related keys); when the repository is opened, the latest snapshot of each type is loaded back,
 * once the metamodel is known.
 */
public class ModelKernelManager implements IApplicationComponent {

	/**
	 * Saved state of one type.
	 */
	private static class Snapshot implements IChangeItem {
		final TypeManager tm;

		Snapshot(TypeManager tm) {
			this.tm = tm;
		}
	}

	private final Map<TypeDefinition, TypeManager> managers = new HashMap<>();

	/**
	 * Latest saved snapshot per type id, read when the repository is opened.
	 */
	private final Map<Integer, byte[]> loaded = new LinkedHashMap<>();

	private Environment env;

	@Override
	public String getId() {
		return "KernelManager";
	}

	/**
	 * After the metamodel manager.
	 */
	@Override
	public double getPriorityLevel() {
		return 4.0;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;
		RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		if (pers != null) {
			Persistor p = new Persistor();
			pers.registerDataLoader(p);
			pers.registerDataSaver(p);
		}
		// a deletion has to be saved
		Notifier.addListener(this, e -> {
			if (e.getData() instanceof ElementDeletedEvent) {
				((ElementDeletedEvent) e.getData()).element.getTypeManager().markDirty();
			}
		});
	}

	/**
	 * Builds the elements of the loaded snapshots: first all elements, then their values, so that
	 * relations find their targets.
	 */
	@Override
	public void start() throws IOException {
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		Map<DataInputStream, List<TypedElement>> read = new LinkedHashMap<>();
		for (Map.Entry<Integer, byte[]> item : loaded.entrySet()) {
			TypeDefinition td = mm.getUserType(item.getKey());
			if (td != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(item.getValue()));
				TypeManager tm = getTypeManager(td);
				tm.highestHistPk = in.readInt();
				List<TypedElement> elements = new ArrayList<>();
				for (int n = in.readInt(); n > 0; n--) {
					elements.add(tm.loadElement(in.readInt()));
				}
				read.put(in, elements);
			}
		}
		for (Map.Entry<DataInputStream, List<TypedElement>> item : read.entrySet()) {
			for (TypedElement te : item.getValue()) {
				readValues(item.getKey(), te);
			}
		}
		loaded.clear();
		// a new repository starts with a first type and its first properties
		if (mmm.isNew) {
			mmm.createInitialType();
			mmm.createInitialProps();
		}
	}

	@Override
	public void dispose() {
		Notifier.removeListener(this);
	}

	/**
	 * @return The manager of the elements of the type, created on first request.
	 */
	public synchronized TypeManager getTypeManager(TypeDefinition td) {
		return managers.computeIfAbsent(td, TypeManager::new);
	}

	private synchronized List<TypeManager> getChangedManagers() {
		return managers.values().stream().filter(tm -> tm.isDirty() || tm.isFinalDirty() || tm.toBeDeleted)
				// a deleted type goes first, as a new one may take over its id
				.sorted((a, b) -> Boolean.compare(b.toBeDeleted, a.toBeDeleted))
				.collect(Collectors.toList());
	}

	// ------------------------------------------------------------------- values

	private static void writeValues(DataOutputStream out, TypedElement te) throws IOException {
		List<PropertyDefinition> set = new ArrayList<>();
		for (PropertyDefinition pd : te.getType().propDefs.getElementsWithoutNew()) {
			IElement value = IEntryWrapper.unwrap(te.getValueIfExist(pd));
			// an empty date is the default, as an empty slot
			if (value != null && !(value instanceof DateElement && value.isDefault())) {
				set.add(pd);
			}
		}
		out.writeInt(set.size());
		for (PropertyDefinition pd : set) {
			out.writeInt(pd.id);
			IElement value = IEntryWrapper.unwrap(te.getValueIfExist(pd));
			if (!pd.getType().isBaseType()) {
				List<TypedElement> related = PropertyHandler.related(te, pd).stream()
						.filter(r -> !r.getTypeManager().isDeleted(r)).collect(Collectors.toList());
				out.writeChar('R');
				out.writeInt(related.size());
				for (TypedElement r : related) {
					out.writeInt(r.pk);
				}
			} else if (value instanceof IntegerElement) {
				out.writeChar('I');
				out.writeInt((int) value.getValue());
			} else if (value instanceof DecimalElement) {
				out.writeChar('D');
				out.writeDouble((double) value.getValue());
			} else if (value instanceof BooleanElement) {
				out.writeChar('B');
				out.writeBoolean((boolean) value.getValue());
			} else if (value instanceof DateElement) {
				out.writeChar('T');
				out.writeLong(((Date) value.getValue()).getTime());
			} else {
				out.writeChar('S');
				byte[] b = value.getStringValue().getBytes(StandardCharsets.UTF_8);
				out.writeInt(b.length);
				out.write(b);
			}
		}
	}

	private void readValues(DataInputStream in, TypedElement te) throws IOException {
		for (int n = in.readInt(); n > 0; n--) {
			PropertyDefinition pd = getPropDef(te.getType(), in.readInt());
			IFieldEntry value;
			switch (in.readChar()) {
			case 'R':
				List<TypedElement> related = new ArrayList<>();
				for (int i = in.readInt(); i > 0; i--) {
					int pk = in.readInt();
					TypedElement r = pd != null ? getTypeManager(pd.getType()).getElement(pk) : null;
					if (r != null) {
						related.add(r);
					}
				}
				if (pd == null || related.isEmpty()) {
					continue;
				}
				if (pd.isToMany()) {
					te.newPropertyList(pd).list.addAll(related);
					continue;
				}
				value = related.get(0);
				break;
			case 'I':
				value = new IntegerElement(in.readInt());
				break;
			case 'D':
				value = new DecimalElement(in.readDouble());
				break;
			case 'B':
				value = new BooleanElement(in.readBoolean());
				break;
			case 'T':
				value = new DateElement(new Date(in.readLong()));
				break;
			default:
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				value = new StringElement(new String(b, StandardCharsets.UTF_8));
			}
			if (pd != null) {
				te.setPropertyInternal(pd, value);
			}
		}
	}

	private static PropertyDefinition getPropDef(TypeDefinition td, int id) {
		for (PropertyDefinition pd : td.propDefs) {
			if (pd.id == id) {
				return pd;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------- persistence

	/**
	 * Saves the changed types and reads the saved ones back.
	 */
	private class Persistor implements IDataSaver, IDataLoader {

		private List<TypeManager> saving = new ArrayList<>();

		@Override
		public void setRepositoryPersistor(RepositoryPersistor rp) {
			// nothing to keep: the snapshots are complete in themselves
		}

		/**
		 * After the metamodel.
		 */
		@Override
		public double getPriorityLevel() {
			return 10.0;
		}

		@Override
		public II18nMsg getDescription() {
			return I18NKeys.elementData;
		}

		/**
		 * Asked afresh on every call, as the type managers have no observable state.
		 */
		@Override
		public BooleanExpression dirty() {
			return Bindings.createBooleanBinding(() -> !getChangedManagers().isEmpty());
		}

		@Override
		public List<Snapshot> getChangeItems() {
			saving = getChangedManagers();
			return saving.stream().map(Snapshot::new).collect(Collectors.toList());
		}

		@Override
		public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
			TypeManager tm = ((Snapshot) item).tm;
			TypedElement[] elements = tm.getElements();
			out.writeInt(tm.getType().id);
			out.writeInt(tm.getHighestPk());
			out.writeInt(elements.length);
			for (TypedElement te : elements) {
				out.writeInt(te.pk);
			}
			for (TypedElement te : elements) {
				writeValues(out, te);
			}
			return true;
		}

		@Override
		public void commitChanges(ChangeRecord repositoryChangeSet) {
			for (TypeManager tm : saving) {
				tm.checkAndResetDirtyState();
				if (tm.toBeDeleted) {
					synchronized (ModelKernelManager.this) {
						managers.remove(tm.getType());
					}
				}
			}
		}

		@Override
		public boolean isFinalDirty() {
			return getChangedManagers().stream().anyMatch(TypeManager::isFinalDirty);
		}

		@Override
		public void resetFinalDirty() {
			for (TypeManager tm : saving) {
				tm.clearFinalDirty();
			}
		}

		/**
		 * Keeps the latest snapshot of each type until {@link ModelKernelManager#start()}.
		 */
		@Override
		public void readChangeItem(DataInputStream in) throws IOException {
			loaded.put(in.readInt(), in.readAllBytes());
		}
	}
}
