package de.evbenia.views.process;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.startup.persistence.changeRecords.ChangeRecord;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.BooleanExpression;

/**
 * Saves the list of sections and views of the {@link ViewDescriptionsManager} as one item and
 * reads it back; the last item read is the current list. Layout: last modification, last id,
 * then per section its name, visibility and views (class, id, name). The views are created by
 * the view manager of their class, which also fills their content.
 */
class ViewListPersistor implements IDataSaver, IDataLoader {

	private final ViewDescriptionsManager vMgr;

	ViewListPersistor(ViewDescriptionsManager vMgr) {
		this.vMgr = vMgr;
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor rp) {
		// not needed: the list has no history records
	}

	/**
	 * After the meta model and the content of the views.
	 */
	@Override
	public double getPriorityLevel() {
		return 6.0;
	}

	@Override
	public II18nMsg getDescription() {
		return I18NKeys.viewList;
	}

	@Override
	public BooleanExpression dirty() {
		return vMgr.listDirty;
	}

	@Override
	public List<? extends IChangeItem> getChangeItems() {
		return List.of(vMgr);
	}

	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
		ViewDescriptionsManager mgr = (ViewDescriptionsManager) item;
		out.writeLong(mgr.lastModified);
		out.writeInt(mgr.lastId);
		out.writeInt(mgr.allSections.size());
		for (Section section : mgr.allSections) {
			write(out, section.getName());
			out.writeBoolean(section.visible);
			out.writeInt(section.allEntries.size());
			for (IViewDescription view : section.allEntries) {
				out.writeUTF(view.getClass().getName());
				out.writeInt(view.getID());
				write(out, view.getName());
			}
		}
		return true;
	}

	/**
	 * null is written as the empty text.
	 */
	private static void write(DataOutputStream out, String text) throws IOException {
		out.writeUTF(text != null ? text : "");
	}

	@Override
	public void commitChanges(ChangeRecord repositoryChangeSet) {
		vMgr.listDirty.set(false);
	}

	@Override
	public boolean isFinalDirty() {
		return vMgr.finalDirty;
	}

	@Override
	public void resetFinalDirty() {
		vMgr.finalDirty = false;
	}

	@Override
	public void readChangeItem(DataInputStream in) throws IOException {
		vMgr.lastModified = in.readLong();
		vMgr.lastId = in.readInt();
		List<Section> sections = new ArrayList<>();
		for (int i = in.readInt(); i > 0; i--) {
			Section section = new Section(in.readUTF(), vMgr.allSections);
			section.visible = in.readBoolean();
			for (int j = in.readInt(); j > 0; j--) {
				IViewDescription view = vMgr.getManager(in.readUTF()).doNewViewDescription();
				view.setID(in.readInt());
				view.setName(in.readUTF());
				section.allEntries.add(view);
			}
			sections.add(section);
		}
		vMgr.allSections.setAll(sections);
	}
}
