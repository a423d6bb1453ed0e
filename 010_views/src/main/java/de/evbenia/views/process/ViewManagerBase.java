package de.evbenia.views.process;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.elements.IViewDescriptionController;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.explorer.IViewManager;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.IDataLoader;
import de.evbenia.startup.persistence.repository.IDataSaver;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.persistence.IDescriptionExporter;
import de.evbenia.views.persistence.IDescriptionImporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;

/**
 * This class is te basic implementation for all managers
 * handling the view descriptions.<br>
 * It is responsible for the load/save operations of the
 * descriptions, managing dirty / un-dirty entries
 * and adding/modifying descriptions.
 */
public abstract class ViewManagerBase<V extends IViewDescription> implements IApplicationComponent, IViewManager<V> {

    /**
     * Saves the view descriptions on a data store.
     */
    public interface IViewSaver<V extends IViewDescription> extends
            IDescriptionExporter, IDataSaver {

        /**
         * Persists the provided view.
         * @param desc View to persists.
         */
        void persistViewDescription(V desc);
    }

    /**
     * Loads the view descriptions from a data store.
     */
    public interface IViewLoader<V extends IViewDescription> extends
            IDescriptionImporter, IDataLoader {

        /**
         * Fill the provided view description with the loaded data.
         * @param desc View to fill.
         * @return The loader's result text.
         */
        String fillViewDescription(V desc);
    }

    /** This manager loads the data from a data store. */
    public IViewLoader<V> loader;
    /** This manager saves the data to a data store. */
    public IViewSaver<V> saver;

    /** View manager (super ordinated), enables usage of static methods for list access and so on. */
    public ViewDescriptionsManager vMgr;

    /** States if there are still un-saved changes. */
    public boolean finalDirty;
    /** Changed view description elements that are not persisted, so far. */
    public Map<V, IViewDescriptionController<V>> dirties = new HashMap<>();
    /** Dirty entries that have been deleted later on; contains view descriptions of the 'dirties' map. */
    public Map<V, IViewDescriptionController<V>> deletedDirties = new HashMap<>();

    /** This binding is used to observe the <code>dirty-state</code> of the manager. */
    public final BooleanBinding dirty = Bindings.createBooleanBinding(() -> 
	!dirties.isEmpty(), new Observable[0]);

    /**
     * Prepares the manager.
     */
    public ViewManagerBase() {
    }

    public void start() {
    }

    public void dispose() {
    }

    /**
     * Retrieves the {@link de.evbenia.core.undo.UndoManager} of the represented tree.
     * @return Undo manager of the represented tree.
     */
    public UndoManager getUndoManager() {
	return vMgr.undoMgr;
    }

    /**
     * Clears the <code>undo-lists</code> of all dirty views.
     */
    public void clearChanges() {
	// The keys are copied because clearing an undo list fires the empty-list listener, which
	// removes that view from dirties; iterating the live key set would then fail with a
	// ConcurrentModificationException.
	for (V desc : new ArrayList<V>(dirties.keySet())) {
	    IViewDescriptionController<V> controller = dirties.get(desc);
	    if (controller != null)
		controller.getUndoManager().clearUndoList();
	}
    }

    /**
     * Indicates whether the provided view description is
     * known as dirty description, so not persisted so far.
     * @param desc View to check.
     * @return <code>True</code> if the provided view is 'dirty', <code>false</code> otherwise.
     */
    public boolean isRegistered(V desc) {
        return dirties.containsKey(desc);
    }

    /**
     * Register the provided view as new dirty entry. In detail, this means
     * that the controller and view will be added to the internal <code>dirties</code> map.
     * @param controller GUI controller representing the dirty view description.
     * @param desc View to register
     */
    public void registerDirtyView(IViewDescriptionController<V> controller,
	    V desc) {
        // put returns null only when desc was not yet a key (or was mapped to null), so the
        // undo-list listener is attached only when desc is newly registered, not on repeated
        // registration.
        if (dirties.put(desc, controller) == null)
            controller.getUndoManager().undoList.empty().addListener(getEmptyUndolistListener(controller));
        // The dirty binding is created with no dependencies, so it never notices changes to
        // dirties by itself; every change to the map must be followed by invalidate().
        dirty.invalidate();
    }

    private ChangeListener<Boolean> getEmptyUndolistListener(
	    final IViewDescriptionController<V> controller) {
        // Keeps dirties in step with the undo history: an empty undo list means nothing is left to
        // save, so the view drops out, and a new undo step adds it again.
        ChangeListener<Boolean> listener = (observable, oldValue, empty) ->
                {
                    if (empty)
                        dirties.remove(controller.getViewDescription());
                    else
                        dirties.put(controller.getViewDescription(), controller);
                    dirty.invalidate();};
        return listener;
    }

    /**
     * Removes the provided view list from the set of
     * dirty elements.<br>
     * This does not change any content of the view descriptions.
     * @param desc View to remove.
     */
    public void unregisterFromSaving(V desc) {
        dirties.remove(desc);
        dirty.invalidate();
    }

    /**
     * Make the view description persistent.<br>
     * The insertion is done by the IViewSaver instance.
     * @param desc View to make permanent
     */
    public void persistViewDescription(V desc) {
        saver.persistViewDescription(desc);
        finalDirty = true;
    }

    /**
     * This method commits all changes done to the GUI descriptions
     * in order to get the save method working (try to commit all
     * descriptions' controller).
     */
    public void commitDirtyElements() {
        // Iterator.remove is required here because entries are removed while iterating. Entries
        // mapped to a null controller, such as fresh copies, stay dirty. A controller whose commit
        // returns false is dropped from the map.
        Iterator<V> it = dirties.keySet().iterator();
        while (it.hasNext()) {
            V desc = it.next();
            IViewDescriptionController<V> controller = dirties.get(desc);
            if (controller != null)
                if (!controller.commitChanges())
                    it.remove();
        }
    }

    /**
     * Fills the provided view description by the external
     * persisted data.
     * @param desc Data that will be altered.
     */
    public void load(V desc) {
	// Without a loader this does nothing and desc keeps its current content.
	if (loader != null)
	    loader.fillViewDescription(desc);
    }

    /**
     * Inserts a dirty-listener, so every change of the entries
     * is indicated by the dirty-flag of this implementation.
     */
    protected void addDirtyListener() {
	// When sections are added or removed, viewListener is moved along with them, so only entry
	// lists of current sections report removed and added views.
	vMgr.allSections.addListener((ListChangeListener.Change<? extends Section> c) ->
	    {
		while (c.next()) {
		    for (Section section : c.getRemoved()) {
			section.allEntries.removeListener(viewListener);
		    }
		    for (Section section : c.getAddedSubList()) {
			BindUtils.addAndRunListener(section.allEntries, viewListener);
		    }
		}
	    });
    }

    /**
     * A view that is removed and added again, for example when moved between sections, keeps its
     * dirty controller. On removal it is parked in deletedDirties, and on re-adding it is
     * restored. An entry mapped to a null controller is not parked, since remove returns null for
     * it as well.
     */
    private ListChangeListener<IViewDescription> viewListener =
    (ListChangeListener.Change<? extends IViewDescription> c) ->
        {
            boolean changed = false;
            while (c.next()) {
                for (IViewDescription view : c.getRemoved()) {
                    IViewDescriptionController<V> removed = dirties.remove(view);
                    if (removed != null) {
                        deletedDirties.put((V) view, removed);
                    }
                    changed |= removed != null;
                }
                for (IViewDescription view : c.getAddedSubList()) {
                    IViewDescriptionController<V> wasDirty = deletedDirties.remove(view);
                    if (wasDirty != null) {
                        dirties.put((V) view, wasDirty);
                    }
                    changed |= wasDirty != null;
                }
            }
            if (changed)
                dirty.invalidate();
        };

    /**
     * Cached on the first call of getAllViewDescriptions.
     */
    private Class<? extends IViewDescription> targetType;

    /**
     * This method filters the existing views for the purposes
     * the manager type, only. The mapping consists of the view
     * description's ID and the view itself.<br>
     * Be aware that the filtering is done <b>only</b> by their
     * Java type.
     * @return View descriptions matching the expected state.
     */
    public Map<Integer, V> getAllViewDescriptions() {
	Map<Integer, V> map = new HashMap<>();
	// A throwaway instance is created only to learn the managed class; it is never added to a
	// section.
	if (targetType == null) {
	    // Determine the managed type once from a dummy instance.
	    V dummy = doNewViewDescription();
	    targetType = ((Class <? extends IViewDescription>) dummy.getClass());
	}
	for (IViewDescription desc : vMgr.allViews) {
	    // This matches views whose class is targetType or a superclass of it. Views with equal IDs
	    // overwrite each other in the map.
	    if (desc.getClass().isAssignableFrom(targetType))
		map.put(desc.getID(), (V) desc);
	}
	return map;
    }

    /**
     * Creates a new view description right after the provided
     * view or section. This depends on the command that invoked
     * this method.
     * @param ref Auto-completion information; if not provided null will be set to indicate to create a simple, empty view description in (or after) an arbitrary position. The section the provided view belongs to, will be used for the addition of the new view.
     * @return The new view description.
     */
    public V newViewDescription(Object ref) {
	// Anything that is not a view, including null, takes the section path. A null section then
	// falls back to the last visible section.
	if (ref instanceof IViewDescription)
	    return newViewDescription((IViewDescription) ref, true);
	return newViewDescription((Section) ref, true);
    }

    /**
     * Creates a new view description right after the provided
     * view. The section the provided view belongs to, will be
     * used for the addition of the new view.
     * @param ref Auto-completion information; if not provided null will be set to indicate to create a simple, empty view description in (or after) an arbitrary position. The section the provided view belongs to, will be used for the addition of the new view
     * @param isNew States whether the view is new; if so, it is adapted by {@link #adaptNewView(IViewDescription)}.
     * @return The new view description.
     */
    protected V newViewDescription(IViewDescription ref, boolean isNew) {
	// The new view is first inserted at index 0 of the section. It is then placed next to ref only
	// when ref is an entry of that same section. The transaction brackets both list changes.
	Section section = vMgr.getSection(ref);
	if (section != null)
	    section.allEntries.startTransaction();
	V desc = newViewDescription(section, isNew);
	if ((ref != null) && (section != null)
		&& (section.allEntries.contains(ref))) {
	    CollectionsUtil.add(section.allEntries, desc, ref, true);
	}
	if (section != null)
	    section.allEntries.commitTransaction();
        return desc;
    }

    /**
     * Creates a new view description right in the provided section,
     * if the view manager enables the user to add new entries (like
     * data processor).
     * @param section Section to add the view to (if <code>null</code>, the last <i>visible</i> section will be chosen); does not have to be <code>visible</code>, but it should permit new entries.
     * @param isNew States whether the view is new; if so, it is adapted by {@link #adaptNewView(IViewDescription)}.
     * @return The new view description, or <code>null</code> if no section is available.
     */
    protected V newViewDescription(Section section, boolean isNew) {
	boolean addAtEnd = false;
	if (section == null) {
	    section = vMgr.getLastVisibleSection();
	    addAtEnd = true;
	}
        if (section == null) {
            return null;
        }
	V desc = doNewViewDescription();
        if (isNew) {
            adaptNewView(desc);
        }
	desc.setState(2);
	if (addAtEnd)
	    section.allEntries.add(desc);
	else
	    section.allEntries.add(0, desc);
	vMgr.assignIds();
	vMgr.viewCreated.changed(desc);
	return desc;
    }

    /**
     * This method is called by {@link #newViewDescription(Section, boolean)}
     * to create a new view entry.
     * @return New plain view of the type represented by this manager (e.g. rule editor, statistic...)
     */
    protected abstract V doNewViewDescription();

    /**
     * This method is called by {@link #newViewDescription(Section, boolean)}
     * to adapt a newly created view entry.
     * @param desc New plain view of the type represented by this manager (e.g. rule editor, statistic...)
     */
    protected abstract void adaptNewView(V desc);

    /**
     * This method is called in order to create a copy of
     * the provided view. It depends on the represented type
     * which changes have to be done.
     * @param desc View to copy.
     * @return A copy of the provided view entity.
     */
    public abstract V copyViewDescription(V desc);

    /**
     * This method is called (at the end!) in order to
     * adapt the properties of the copied view. It depends on the represented type
     * which changes have to be done.
     * @param copy View to adapt.
     * @param desc Copied view description.
     */
    protected void adaptCopiedViewDescription(V copy, V desc) {
	copy.setName(I18NMessages.getMessage(I18NKeys.copyOf, new Object[] { desc.getName() }));
	// The copy is placed directly after its original. If the original is not found in its section,
	// indexOf gives -1 and the copy goes to index 0.
	copy.setState(2);
	Section section = vMgr.getSection(desc);
	int pos = section.allEntries.indexOf(desc);
	section.allEntries.add(pos + 1, copy);
	vMgr.assignIds();
	// The copy is registered as dirty without a controller. clearChanges and commitDirtyElements
	// skip such entries.
	dirties.put(copy, null);
	dirty.invalidate();
	vMgr.viewCreated.changed(copy);
    }

    /**
     * Creates a view description from the provided values.<br>
     * <b>Note</b>: This is mainly used for importing a view description
     * in order to get an entity of the creating manager.<br>
     * This method sets the provided ID, name, section name and state.
     * The properties of a view description depend on the manager
     * implementation.
     * @param id ID of the new description.
     * @param section Section the new entry is inserted in.
     * @param index Position of the view description inside the section; if higher than the sections size, the last place will be chosen.
     * @param name Unique name of the new view description entity.
     * @param lastModified The last-modification date of the provided file, if the new view description is creating by an import/CR process.
     * @return The new view description entity.
     */
    public V newViewDescriptionFromCR(int id, String section, int index,
	    String name, long lastModified) {
	V desc = doNewViewDescription();
	desc.setID(id);
	desc.setName(name);
	desc.setState(2);
	Section section2 = vMgr.getSection(section);
	if (section2 != null) {
	    // The index is clamped to 0..size. With 4 entries, index 9 becomes 4 (appended) and -2
	    // becomes 0.
	    if (index > section2.allEntries.size())
		index = section2.allEntries.size();
	    if (index < 0)
		index = 0;
	    section2.allEntries.add(index, desc);
	    // The view list is saved only when the named section exists. Otherwise the new view is
	    // returned without being placed in any section.
	    vMgr.saveViewList(lastModified);
	}
	return desc;
    }
}
