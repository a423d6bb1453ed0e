/*
 * Controls the meta-model editor by mirroring the MetaModelManager's type definitions as
 * TypeFacade objects and deriving RelationFacade objects from their relation properties. Relations
 * between the same pair of types are merged into composites. ListBinding filters allTypes and
 * relations into visibleTypes and visibleRelations, and centerOfBoundingBox is recomputed from the
 * visible types' locations. Acting as its own UndoManager, it refuses edit commands unless
 * editEnabled is set, which depends on administrator status and single-user access. On cleanup it
 * implements recorded changes into the meta model on a background task or rolls them back.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.facades.ListRefreshHelper;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.IImageNames;
import de.evbenia.model.ui.transactions.IMMTransaction;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The undo transactions recorded here are what cleanup and setActive inspect to decide whether
 * there are unsaved changes.
 */
public class MMEditorController extends UndoManager implements IImageNames, IElementManager {

    /**
     * Environment of the EvbeNia instance.
     */
    public final Environment env;

    /**
     * Meta model manager.
     */
    public MetaModelManager mmm;

    /**
     * Variables manager.
     */
    public VariablesManager vmgr;
    
    /**
     * Whether the view of this controller is the active.
     */
    private boolean isActive;

    /**
     * All known types.
     */
    public final TransactionalList<TypeFacade> allTypes = new TransactionalList<>();

    /**
     * All types to show.
     */
    public TransactionalList<TypeFacade> visibleTypes = new TransactionalList<>();

    /**
     * All relations. Can contain composite facades but no standard facades which are member of a composite.
     */
    private TransactionalList<RelationFacade> relations = new TransactionalList<>();

    /**
     * Visible relations.
     */
    public TransactionalList<RelationFacade> visibleRelations = new TransactionalList<>();

    /**
     * Whether editing the meta model is enabled.
     */
    public final BooleanProperty editEnabled = new SimpleBooleanProperty();

    /**
     * Helps refreshing the types list.
     */
    private ListRefreshHelper<TypeDefinition, TypeFacade> typeRefresher = new ListRefreshHelper<TypeDefinition, TypeFacade>() {
        // Builds the facade for a type definition the refresher needs a new facade for, tied to
        // this controller.
        @Override
        public TypeFacade createNewFacade(TypeDefinition obj) {
            return new TypeFacade(MMEditorController.this, obj);
        }
    };

    /**
     * Whenever a type facade's location or the visible types change, we take the bounding box and return its center
     */
    public final ObjectBinding<Point> centerOfBoundingBox = new ObjectBinding<>(() -> {
        // The first visible type fixes the box's location, and every further location is unioned
        // in as a zero-size rectangle. Locations (0,0) and (100,40) give a center of (50,20). With
        // no visible types the default rectangle's center is returned.
        Rectangle box = new Rectangle();
        Iterator<TypeFacade> iter = visibleTypes.iterator();
        if (iter.hasNext()) {
            TypeFacade facade = iter.next();
            box.setLocation(facade.getLocationInt());
        }
        while (iter.hasNext()) {
            TypeFacade facade = iter.next();
            Rectangle box2 = new Rectangle();
            box2.setLocation(facade.getLocationInt());
            box.union(box2);
        }
        return box.getCenter();
    });

    public MMEditorController() {
        // Binding the center to each visible type's loc makes a moved type invalidate it. The
        // final invalidate covers the membership change itself.
        visibleTypes.addListener((javafx.collections.ListChangeListener.Change<? extends TypeFacade> c) -> {
            while (c.next()) {
                for (TypeFacade type : c.getRemoved())
                    centerOfBoundingBox.unbind(type.loc);
                for (TypeFacade type : c.getAddedSubList())
                    centerOfBoundingBox.bind(type.loc);
            }
            centerOfBoundingBox.invalidate();
        });

        // Without an environment, mmm and vmgr stay null.
        env = StartUpManager.getDefault().getEnv();
        if (env != null) {
            mmm = (MetaModelManager) env.getComponent("MetaModelManager");
            vmgr = (VariablesManager) env.getComponent("VariablesManager");
        }

        hookListeners();
        // Types flagged dontShow and protected relations stay in the source lists but are filtered
        // out of the visible ones.
        ListBinding.bind(allTypes, visibleTypes, type -> (!type.dontShow));
        ListBinding.bind(relations, visibleRelations, rel -> (!rel.isProtected()));
    }

    public UndoManager getUndoManager() {
        return this;
    }

    public TypeFacade getTypeFacade(TypeDefinition td) {
        for (TypeFacade type : allTypes) {
            // Matches by identity, not by equality of definitions.
            if (type.td == td) {
                return type;
            }
        }
        return null;
    }

    public TypeFacade getTypeFacade(String name) {
        for (TypeFacade type : allTypes) {
            // Case-insensitive, and the first match in allTypes wins; name and each type name must
            // be non-null.
            if (type.td.getName().toLowerCase().equals(name.toLowerCase())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returns all **visible** type names in alphabetical order. Empty line at top.
     */
    public List<II18nMsg> getTypeLabels() {
        List<String> labels = new ArrayList<>();
        List<II18nMsg> labels2 = new ArrayList<>();
        for (TypeFacade type : visibleTypes) {
            labels.add(type.getName());
        }
        Collections.sort(labels);
        // The blank entry is inserted after sorting so it stays first: names "b" and "a" yield "",
        // "a", "b". Sorting uses plain String order, so uppercase names come before lowercase
        // ones.
        labels.add(0, "");
        for (String txt : labels) {
            labels2.add(new I18NWrapper(txt));
        }
        return labels2;
    }

    List<RelationFacade> getAllRelations() {
        List<RelationFacade> all = new ArrayList<>();
        // If relations or a composite's members change during the walk, the partial result is
        // discarded and the walk restarts until one pass completes.
        while (true) {
            try {
                for (RelationFacade rel : relations) {
                    if (rel instanceof RelationCompositeFacade) {
                        for (RelationFacade facade : ((RelationCompositeFacade) rel).members.getElementsWithoutNew()) {
                            all.add(facade);
                        }
                    } else {
                        all.add(rel);
                    }
                }
                return all;
            } catch (ConcurrentModificationException e) {
                all.clear();
            }
        }
    }

    public boolean isEditEnabled() {
        return editEnabled.get();
    }

    public boolean isAllowed(CommandType cmd, JobContext ctx) {
        // Subclasses count too, through isAssignableFrom. Every other command type is allowed
        // regardless of editEnabled.
        if (!isEditEnabled() && (IMMTransaction.class.isAssignableFrom(cmd.clazz) || SetValueJob.class.isAssignableFrom(cmd.clazz)
                || DeleteElementJob.class.isAssignableFrom(cmd.clazz)))
            return false;
        return true;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
        // Deactivating with no undo transactions signals that meta-model editing has finished;
        // with pending transactions that signal is left to the update listener.
        if (isActive)
            checkEditEnabled();
        else if (!hasUndoTransactions())
            ExecutionEngine.runInNewThread(() -> AccessControlObservables.editingMMFinished.changed());
    }

    public void checkEditEnabled() {
        // Editing is blocked first so nothing can be changed before the asynchronous permission
        // check completes.
        editEnabled.set(false);
        // The listener runs immediately and again on every change of administrator status,
        // recomputing editEnabled each time.
        ExecutionEngine.runInNewThread(() -> BindUtils.addAndRunListener(AccessControlObservables.isAdministrator, (v, ol, admin) -> {
            boolean enabled = false;

            // Editing is enabled only when the view is active, the user is an administrator, no
            // other users are detected and aboutToEditMM returns true.
            if (isActive && admin) {
                boolean isMultipleUsers = AccessControlObservables.multipleUsersChecker.changed();
                if (isMultipleUsers) {
                    Logger.showMessage(I18NKeys.multiUser);
                } else {
                    enabled = AccessControlObservables.aboutToEditMM.changed();
                }
            } else if (admin == false) {
                ExecutionEngine.runInNewThread(() -> AccessControlObservables.editingMMFinished.changed());
            }

            editEnabled.set(enabled);
        }));
    }

    /**
     * Refreshes types list and all relations.
     */
    public void refresh() {
        if (mmm != null) {
            // The refresh works on a copy, and setAll then replaces the list contents in a single
            // call. Relations are rebuilt even when there is no meta model manager.
            List<TypeFacade> temp = new ArrayList<>(allTypes);
            typeRefresher.refresh(mmm.getMetaModel().types, temp);
            allTypes.setAll(temp);
        }
        refreshRelations();
    }

    public Point getCenterOfBoundingBox() {
        return centerOfBoundingBox.get();
    }

    /**
     * Whether there already is registered relation between the given types.
     */
    public boolean hasRelation(TypeFacade type1, TypeFacade type2) {
        for (RelationFacade rel : relations) {
            // The check is independent of direction and looks only at top-level entries, so a
            // composite counts by its two ends.
            if (rel.end1 == type1 && rel.end2 == type2 || rel.end1 == type2 && rel.end2 == type1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a newly created relation to the relations list.
     */
    public void registerRelation(RelationFacade rel) {
        relations.add(rel);
    }

    /**
     * Refresh all relations and relation composites.
     */
    private void refreshRelations() {
        // Holds the previous flattened facades so that existing ones can be reused for the same
        // property definitions.
        List<RelationFacade> temp = new ArrayList<>();
        temp.addAll(getAllRelations());
        synchronized (allTypes) {
            // The clear and the re-adds happen between startTransaction and commitTransaction.
            relations.startTransaction();
            relations.clear();
            for (TypeFacade type : allTypes) {
                if (type.td == null) {
                    continue;
                }
                if (type.dontShow || type.isDeleted()) {
                    continue;
                }
                for (PropertyDefinition pd : type.td.getRelations()) {
                    boolean have = false;
                    // A property already used as either end of a relation is skipped, so a
                    // bidirectional relation found again from its other type is added only once.
                    for (RelationFacade rel : relations) {
                        if (rel.pd1 == pd || rel.pd2 == pd) {
                            have = true;
                            break;
                        }
                    }
                    if (have) {
                        continue;
                    }

                    // A relation from a type to itself is not drawn. It sets prntChld to 1 when
                    // there is no reverse or the multiplicities differ (to-many with a to-one
                    // reverse), and to 2 when they match.
                    if (pd.getOwner() == pd.getType()) {
                        PropertyDefinition pd2 = pd.reverse;
                        type.prntChld = (pd2 == null || pd.isToMany() != pd2.isToMany()) ? 1 : 2;
                        continue;
                    }
                    RelationFacade rel = null;
                    // A reused facade is removed from temp so it can serve only one property
                    // definition.
                    for (RelationFacade r : temp) {
                        if (r.pd1 == pd || r.pd2 == pd) {
                            rel = r;
                            temp.remove(rel);
                            break;
                        }
                    }
                    RelationFacade matching = null;
                    // Any relation already registered between the same two types, in either
                    // direction, makes this property join a composite instead.
                    for (RelationFacade r : relations) {
                        if ((r.end1.td == pd.getOwner() && r.end2.td == pd.getType()) || (r.end1.td == pd.getType() && r.end2.td == pd.getOwner())) {
                            matching = r;
                            break;
                        }
                    }
                    if (matching != null) { // we have to create/update a composite facade
                        createCompositeFacade(matching, pd);
                        continue;
                    } else {
                        if (rel == null) {
                            rel = new RelationFacade(this);
                        }
                        // A facade whose initialize returns false is dropped.
                        if (rel.initialize(pd))
                            relations.add(rel);
                    }
                }
            }
            relations.commitTransaction();
        }
    }

    /**
     * Creates/updates a {@link RelationCompositeFacade} in {@link #relations}. If {@code other} is not a composite facade, a new composite facade is created to replace it.
     * 
     * @param other
     *            Existing facade.
     * @param pd
     *            Property definition to create another facade for.
     */
    private void createCompositeFacade(RelationFacade other, PropertyDefinition pd) {
        RelationFacade rel = new RelationFacade(this);
        rel.initialize(pd);

        // The new member is reversed when needed so that its ends line up with the existing
        // facade's end1 and end2.
        if (other.end1.td == pd.getType()) {
            rel.reverse();
        }

        RelationCompositeFacade comp = null;
        if (other instanceof RelationCompositeFacade) {
            comp = (RelationCompositeFacade) other;
            comp.members.add(rel);
        } else {
            // A plain facade is replaced in relations by a composite with the same ends that holds
            // both the old facade and the new one.
            comp = new RelationCompositeFacade(this);
            comp.end1 = other.end1;
            comp.end2 = other.end2;
            comp.members.add(other);
            comp.members.add(rel);
            relations.remove(other);
            relations.add(comp);
        }
    }
    
    public String adaptTypeName(String name, TypeFacade target) {
        return mmm.adaptTypeName(name, target.td);
    }
    
    public String adaptPropertyName(String name, PropertyFacade target) {
        return mmm.adaptPropertyName(name, target.type.td, target.pd);
    }
    
    public String adaptPropertyName(String name, TypeFacade type) {
        return mmm.adaptPropertyName(name, type.td, null);
    }
    
    public String adaptRelationName(String name, RelationFacade rel, TypeFacade type) {
        // Picks the property on the given type's side of the relation: pd1 when it is end1,
        // otherwise pd2.
        return mmm.adaptPropertyName(name, type.td, type == rel.end1 ? rel.pd1 : rel.pd2);

    }

    public void activateAllRules() {
    }
    
    public void updatePaths() {
    }

    /**
     * Set by cleanup while a save runs on another thread and cleared when that task ends, so the
     * other paths can wait for it.
     */
    private volatile Task implementTask;

    private void hookListeners() {
        mmm.updateTrigger.addListener(v -> {
            // An external update waits for any pending save to finish, then implements the current
            // changes without a task.
            Task pending = implementTask;
            if (pending != null)
                ExecutionEngine.join(pending);
            implementChanges(null);
            if (!isActive)
                ExecutionEngine.runInNewThread(() -> AccessControlObservables.editingMMFinished.changed());
        });
    }

    public void implementChanges(Task task) {
        // Each facade is notified before MetaModelModifier computes the changes, which are then
        // saved through the meta model manager.
        for (TypeFacade facade: allTypes) {
            facade.aboutToImplementChanges();
        }
        mmm.saveChanges(new MetaModelModifier(this).implementChanges(task));
        mmm.finalDirty = true;
    }

    public void opened() {
        // we add the dirty property to update the dirty flag in mmm
        mmm.dirty.bind(undoList.notEmpty());
    }

    public boolean dontSaveOnClose;

    /**
     * @return False to cancel
     */
    public boolean cleanup() {
        // Skips saving and rollback entirely and allows the close.
        if (dontSaveOnClose)
            return true;

        // Waits for an earlier save so its changes are not confirmed or rolled back a second time.
        Task pending = implementTask;
        if (pending != null)
            ExecutionEngine.join(pending);

        if (hasUndoTransactions()) {
            Message confirm = Message.createConfirmMessage(I18NKeys.confirmMMChanges);
            confirm.noText = I18NKeys.denyMMChanges;
            confirm.canCancel = true;
            // Answering yes saves, answering no rolls back, and cancelling returns false so the
            // editor stays open.
            boolean shallSave = Logger.logMessage(confirm);
            if (confirm.canceled)
                return false;
            if (shallSave) {
                implementTask = new Task(I18NKeys.implementChangesTask, true) {

                    public void execute() {
                        implementChanges(this);
                        // Clearing the field after the save lets later waits return immediately.
                        implementTask = null;
                    }
                };
                ExecutionEngine.runInNewThread(implementTask);
            } else
                rollBackAll();
        }
        return true;
    }
}
