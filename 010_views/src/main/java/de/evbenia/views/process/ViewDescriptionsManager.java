package de.evbenia.views.process;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.explorer.IExplorerContentManager;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The tree of sections and view descriptions shown in the explorer. The list of sections and
 * views (not their content, which the view managers save) is saved with the repository.
 */
public class ViewDescriptionsManager implements IApplicationComponent, IExplorerContentManager, IElementManager, IChangeItem {

	/** Records the edits of the explorer (rename, reorder, delete). */
	public UndoManager undoMgr = new UndoManager();
	public final TransactionalList<Section> allSections = new TransactionalList<>();
	/** The views of all sections, in the order shown. */
	public final List<IViewDescription> allViews = new ArrayList<>();
	/** Fires with a newly created view as data. */
	public final ChangeTrigger<IViewDescription> viewCreated = new ChangeTrigger<>();
	private final ChangeTrigger<Void> structureLoaded = new ChangeTrigger<>();

	/** True while the sections, views or their names have unsaved changes. */
	final BooleanProperty listDirty = new SimpleBooleanProperty();
	/** True when the list is to be saved whether it changed or not. */
	boolean finalDirty;
	/** Time of the last change of the list given to {@link #saveViewList(long)}. */
	long lastModified;
	/** The highest id given so far; ids are not given twice, also not those of deleted views. */
	int lastId;
	Environment env;

	private final List<Section> observedSections = new ArrayList<>();
	private final InvalidationListener nameListener = o -> listDirty.set(true);
	private final InvalidationListener structureListener = o -> structureChanged();

	public ViewDescriptionsManager() {
		allSections.addListener(structureListener);
	}

	@Override
	public String getId() {
		return "ViewDescriptionsManager";
	}

	@Override
	public double getPriorityLevel() {
		return 6.0;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;
		ViewListPersistor persistor = new ViewListPersistor(this);
		RepositoryPersistor rp = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		rp.registerDataSaver(persistor);
		rp.registerDataLoader(persistor);
	}

	/**
	 * A repository without views gets one section; then the explorer may bind the structure.
	 */
	@Override
	public void start() {
		if (allSections.isEmpty())
			allSections.add(new Section(I18NKeys.defaultSection.getText(), allSections));
		listDirty.set(false);
		structureLoaded.changed();
	}

	@Override
	public void dispose() {
		allSections.clear();
	}

	@Override
	public UndoManager getUndoManager() {
		return undoMgr;
	}

	@Override
	public TransactionalList<Section> getSections() {
		return allSections;
	}

	@Override
	public ChangeTrigger<?> structureLoadedTrigger() {
		return structureLoaded;
	}

	@Override
	public ChangeTrigger<?> elementCreatedTrigger() {
		return viewCreated;
	}

	/**
	 * @return The row of the entry in the expanded explorer tree (sections and their views), or -1.
	 */
	@Override
	public int getIndex(IExplorerEntry entry) {
		int row = 0;
		for (Section section : allSections) {
			if (section == entry)
				return row;
			int index = section.allEntries.indexOf(entry);
			if (index >= 0)
				return row + 1 + index;
			row += 1 + section.allEntries.size();
		}
		return -1;
	}

	/**
	 * @param view View to look for; may be null.
	 * @return The section holding the view, or null.
	 */
	public Section getSection(IViewDescription view) {
		for (Section section : allSections)
			if (section.allEntries.contains(view))
				return section;
		return null;
	}

	public Section getSection(String name) {
		for (Section section : allSections)
			if (section.getName().equals(name))
				return section;
		return null;
	}

	public Section getLastVisibleSection() {
		for (int i = allSections.size() - 1; i >= 0; i--)
			if (allSections.get(i).visible)
				return allSections.get(i);
		return null;
	}

	/**
	 * @param viewClass Name of the class of a view.
	 * @return The view manager (a component of the repository) whose views are of this class.
	 */
	public ViewManagerBase<?> getManager(String viewClass) {
		for (Object component : env.components.values())
			if (component instanceof ViewManagerBase
					&& ((ViewManagerBase<?>) component).doNewViewDescription().getClass().getName().equals(viewClass))
				return (ViewManagerBase<?>) component;
		return null;
	}

	/**
	 * Gives the views without id (0) a new one.
	 */
	public void assignIds() {
		for (IViewDescription view : allViews)
			lastId = Math.max(lastId, view.getID());
		for (IViewDescription view : allViews)
			if (view.getID() <= 0)
				view.setID(++lastId);
	}

	/**
	 * The list of views is saved with the next save of the repository.
	 * @param lastModified Time of the change.
	 */
	public void saveViewList(long lastModified) {
		this.lastModified = lastModified;
		finalDirty = true;
	}

	/**
	 * Keeps allViews in step with the sections and listens to the names of the sections and views
	 * shown; every change of them is to be saved.
	 */
	private void structureChanged() {
		for (Section section : observedSections)
			if (!allSections.contains(section)) {
				section.allEntries.removeListener(structureListener);
				section.name.removeListener(nameListener);
			}
		for (Section section : allSections)
			if (!observedSections.contains(section)) {
				section.allEntries.addListener(structureListener);
				section.name.addListener(nameListener);
			}
		observedSections.clear();
		observedSections.addAll(allSections);
		List<IViewDescription> views = new ArrayList<>();
		for (Section section : allSections)
			views.addAll(section.allEntries);
		for (IViewDescription view : allViews)
			if (!views.contains(view))
				view.getNameProperty().removeListener(nameListener);
		for (IViewDescription view : views)
			if (!allViews.contains(view))
				view.getNameProperty().addListener(nameListener);
		allViews.clear();
		allViews.addAll(views);
		listDirty.set(true);
	}
}
