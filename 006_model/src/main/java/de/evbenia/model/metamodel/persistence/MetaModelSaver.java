package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Saves the whole meta model as one item whenever it has changes; the {@link MetaModelLoader}
 * reads it back. Layout: the types (id, name, colour, info, responsible, display rule, history,
 * position), then per type its host type id and its properties.
 */
public class MetaModelSaver implements IDataSaver {

	/**
	 * Key of the meta model items in the repository.
	 */
	static final II18nMsg DESCRIPTION = new I18NContributedKey("MetaModelSaver.description");

	private final MetaModelManager mmm;

	public MetaModelSaver(MetaModelManager mmm) {
		this.mmm = mmm;
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor rp) {
		// not needed: the history records go to the persistor through MetaModelManager.saveChanges
	}

	/**
	 * Before the data of the elements, which refers to the types.
	 */
	@Override
	public double getPriorityLevel() {
		return 1.0;
	}

	@Override
	public II18nMsg getDescription() {
		return DESCRIPTION;
	}

	@Override
	public BooleanExpression dirty() {
		return mmm.dirty;
	}

	/**
	 * Pending edits are implemented first; if changes are registered, the meta model (with all ids
	 * assigned) is the one item.
	 */
	@Override
	public List<? extends IChangeItem> getChangeItems() {
		if (!mmm.commitDirtyElements()) {
			return List.of();
		}
		mmm.assignIds();
		return List.of(mmm.getMetaModel());
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
		List<TypeDefinition> types = ((MetaModel) item).types;
		out.writeInt(types.size());
		for (TypeDefinition td : types) {
			out.writeInt(td.id);
			out.writeUTF(td.getName());
			write(out, td.color);
			write(out, td.info);
			write(out, td.responsible);
			write(out, td.getStringRep());
			out.writeInt(td.history);
			out.writeDouble(td.x);
			out.writeDouble(td.y);
		}
		for (TypeDefinition td : types) {
			out.writeInt(td.hostType != null ? td.hostType.id : 0);
			out.writeInt(td.propDefs.size());
			for (PropertyDefinition pd : td.propDefs) {
				out.writeInt(pd.id);
				out.writeUTF(pd.getName());
				out.writeUTF(pd.getTypeRef());
				out.writeBoolean(pd.isToMany());
				write(out, pd.reverse != null ? pd.reverse.getName() : null);
				out.writeUTF(pd.getCopy());
				out.writeInt(pd.history);
				out.writeInt(pd.unique);
				write(out, pd.getValues());
				write(out, pd.defltFormat);
				write(out, pd.defltHeadline);
				write(out, pd.info);
				write(out, pd.responsible);
				out.writeBoolean(pd.primary);
				write(out, pd.getDfltValue());
			}
		}
		return true;
	}

	/**
	 * null is written as the empty text (and read back as null).
	 */
	private static void write(DataOutputStream out, String text) throws IOException {
		out.writeUTF(text != null ? text : "");
	}

	@Override
	public void commitChanges(ChangeRecord repositoryChangeSet) {
		mmm.dirtyRegistered = false;
	}

	/**
	 * Also registered changes that no edit marked dirty (e.g. the first type of a new repository)
	 * are to be saved.
	 */
	@Override
	public boolean isFinalDirty() {
		return mmm.finalDirty || mmm.dirtyRegistered;
	}

	@Override
	public void resetFinalDirty() {
		mmm.finalDirty = false;
	}
}
