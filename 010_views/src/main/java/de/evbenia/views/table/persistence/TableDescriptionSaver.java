package de.evbenia.views.table.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewManagerBase;
import de.evbenia.views.process.ViewManagerBase.IViewSaver;
import de.evbenia.views.table.entities.TableDescription;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.BooleanExpression;

/**
 * Saves the table views that were persisted or changed since the last save, each as one item:
 * its id, the length of its XML and the XML (UTF-8).
 */
public class TableDescriptionSaver implements IViewSaver<TableDescription> {

	private final ViewManagerBase<TableDescription> mgr;
	private final Set<TableDescription> persisted = new LinkedHashSet<>();

	public TableDescriptionSaver(ViewManagerBase<TableDescription> mgr) {
		this.mgr = mgr;
	}

	@Override
	public void persistViewDescription(TableDescription desc) {
		persisted.add(desc);
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor rp) {
		// not needed: the views have no history records
	}

	/**
	 * Before the list of views.
	 */
	@Override
	public double getPriorityLevel() {
		return 5.9;
	}

	@Override
	public II18nMsg getDescription() {
		return I18NKeys.tableDescriptions;
	}

	@Override
	public BooleanExpression dirty() {
		return mgr.dirty;
	}

	/**
	 * The open editors commit their changes first.
	 */
	@Override
	public List<? extends IChangeItem> getChangeItems() {
		mgr.commitDirtyElements();
		Set<TableDescription> items = new LinkedHashSet<>(persisted);
		items.addAll(mgr.dirties.keySet());
		return new ArrayList<>(items);
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
		TableDescription desc = (TableDescription) item;
		StringWriter xml = new StringWriter();
		new TableDescriptionMemento().save(desc, xml);
		byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
		out.writeInt(desc.getID());
		out.writeInt(bytes.length);
		out.write(bytes);
		return true;
	}

	/**
	 * The saved state is the new starting point: the undo lists of the views are cleared.
	 */
	@Override
	public void commitChanges(ChangeRecord repositoryChangeSet) {
		persisted.clear();
		mgr.clearChanges();
		mgr.dirties.clear();
		mgr.dirty.invalidate();
	}

	@Override
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}

	@Override
	public void resetFinalDirty() {
		mgr.finalDirty = false;
	}
}
