/*
 * Applies the change operations collected by the meta model editor controller to the meta model
 * and to the stored instances of its types. The constructor looks up the kernel, history,
 * controlled path and variables managers from the controller's environment. implementChanges
 * groups the controller's events per type, property and relation facade into the three map fields.
 * While history listeners are unhooked, it works through types, then deferred host switches, then
 * properties, then relations, and it returns one history record per applied change. The static
 * createNewRelations and the private helpers create, place and delete property definitions and
 * mark affected types dirty through the kernel manager.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMChangeEventKey;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.ControlledPathTypeManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.RelationChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.transactions.IRelationTransaction;
import de.evbenia.model.ui.transactions.ITypeTransaction;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


/**
 * This class is responsible for the main functionality of meta model changes.
 * In particular, this class transforms all registered changes to the model view facades in the meta model
 * editor into actual model manipulation layering over the definitions of the underlying metamodel and its
 * administrating infrastructure.
 * 
 * This class is the main worker to perform all modifications of the meta model according to changes
 * that are handled by the meta model editor.  
 */
public class MetaModelModifier {

  /**
   * The controller which uses this class.
   */
  private final MMEditorController controller;
  /**
   * Kernel manager to access the elements of the model. The object might be {@code null}.
   */
  private ModelKernelManager kmgr;
  /**
   * Model history manager to perform changes to the meta model. The object might be {@code null}.
   */
  private ModelHistoryManager hmgr;
  /**
   * Model path management to update all related information. The object might be {@code null}.
   */
  private ControlledPathTypeManager cmgr;
  /**
   * Model variable management to update all related information. The object might be {@code null}.
   */
  private VariablesManager vmgr;

  /**
   * Creation of this class requires a meta model editor controller which is responsible to perform further model
   * modifications for type and property objects. 
   * 
   * @param controller meta model editor controller using this class 
   */
  public MetaModelModifier(MMEditorController controller) {
    // The controller is needed even when it has no environment, because implementChanges reads its
    // events and calls back into it for rules, paths and the undo list.
    this.controller = controller;

    // Without an environment all four managers stay null. getElements, setTypeDirty,
    // setTypeToBeDeleted and notifyPropertyDeleted check kmgr or hmgr for null and then skip their
    // work.
    if (controller.env != null) {

      // Components are looked up by fixed names and cast directly. A component registered under
      // one of these names must therefore be of the matching manager class, or the cast throws a
      // ClassCastException.
      kmgr = (ModelKernelManager) controller.env.getComponent("KernelManager");
      hmgr = (ModelHistoryManager) controller.env.getComponent("HistoryManager");
      cmgr = (ControlledPathTypeManager) controller.env.getComponent("ControlledPathTypeManager");
      vmgr = (VariablesManager) controller.env.getComponent("VariablesManager");
    }
  }

  /**
   * This method is called to start an update of the administrated meta model according to all registered
   * changes by user operations to type, property and relation objects.
   * 
   * @param task task to report about current work status (might be {@code null})
   * @return list of all performed changes (for tracking by the history manager)
   */
  public List<MMHistoryDataRecord> implementChanges(Task task) {

    // For tracking changes for history administration of entities...
    List<MMHistoryDataRecord> hist;

    // Some error reporting...
    II18nMsg pushMsg = null;
    // The task's current message is saved so that it can be put back once rule activation is done.
    // The same save-and-restore pattern is used around type deletion and property type conversion
    // below.
    if (task != null) {
      pushMsg = task.msg;
      task.setMsg(I18NKeys.activateRulesTask);
    }

    // Activate all controlled path related rules...
    vmgr.globalContext.validationCtx.activateRules();
    // Rules are activated before any event is read. Paths and rules are brought up to date again
    // only after all changes have been applied, at the end of this method.
    activateControlledPathRules();

    if (task != null) {

      task.setMsg(pushMsg);
    }

    // Get all changes obtained from the model view...

    for (IChangeOperation entry : controller.getAllEvents()) {

      // A SetValueJob is grouped by the facade it changed. Its event kind comes from the innermost
      // message key, which is cast to the facade's event enum, so a job on a type facade must
      // carry a TypeChangeEvent key and a job on a property facade a PropertyChangeEvent key.
      if (entry instanceof SetValueJob) {

        Object elm = ((SetValueJob) entry).element;

        if (elm instanceof TypeFacade) {

          TypeChangeEvent key = (TypeChangeEvent) getMsgKey(entry);
          ListSortedMap<TypeChangeEvent, Transaction> events = typeList.get(elm);
          // Inner maps are created lazily, one per facade, the first time that facade shows up
          // among the events.
          if (events == null) {

            events = new ListSortedMap<>();
            typeList.put((TypeFacade) elm, events);
          }
          events.put(key, (Transaction) entry);

        } else if (elm instanceof PropertyFacade) {

          PropertyChangeEvent key = (PropertyChangeEvent) getMsgKey(entry);
          ListSortedMap<PropertyChangeEvent, Transaction> events = propertyList.get(elm);
          if (events == null) {

            events = new ListSortedMap<>();
            propertyList.put((PropertyFacade) elm, events);
          }
          events.put(key, (Transaction) entry);
        }
      } else if (entry instanceof DeleteElementJob) {

        // A delete job can remove several elements at once. Only property facades among them are
        // recorded here, each under the deleted key with the whole job as its transaction.
        for (IManaged elm : ((DeleteElementJob) entry).elements) {

          if (elm instanceof PropertyFacade) {

            PropertyChangeEvent key = PropertyChangeEvent.deleted;
            ListSortedMap<PropertyChangeEvent, Transaction> events = propertyList.get(elm);
            if (events == null) {

              events = new ListSortedMap<>();
              propertyList.put((PropertyFacade) elm, events);
            }
            events.put(key, (Transaction) entry);
          }
        }
      } else if (entry instanceof ITypeTransaction) {

        // Type and relation transactions name their target facade themselves rather than through
        // an element field, so they are grouped by getType or getRelation.
        ITypeTransaction event = (ITypeTransaction) entry;
        ListSortedMap<TypeChangeEvent, Transaction> events = typeList.get(event.getType());
        if (events == null) {

          events = new ListSortedMap<>();
          typeList.put(event.getType(), events);
        }
        events.put((TypeChangeEvent) getMsgKey(entry), (Transaction) event);
      } else if (entry instanceof IRelationTransaction) {

        IRelationTransaction event = (IRelationTransaction) entry;
        ListSortedMap<RelationChangeEvent, Transaction> events = relationList.get(event.getRelation());
        if (events == null) {

          events = new ListSortedMap<>();
          relationList.put(event.getRelation(), events);
        }
        RelationChangeEvent key = (RelationChangeEvent) getMsgKey(entry);
        IRelationTransaction old = (IRelationTransaction) events.get(key);
        // If an earlier transaction with the same key on this relation changed the opposite side,
        // the new one is flagged for both sides. The cardinality loop below then runs once per
        // direction instead of only once.
        if (old != null && old.getReverse() != event.getReverse()) {

          event.setBothSides();
        }
        events.put(key, (Transaction) event);
      }
    }

    // History listeners are detached while the meta model is rewritten and reattached in the
    // finally block, so they are restored even if processing throws.
    if (hmgr != null) {

      hmgr.unhookEventUpdateListeners();
    }

    MetaModelManager mmm = (MetaModelManager) controller.env
        .getComponent("MetaModelManager");
    try {

    // Process all changes!
    // Prepare infrastructure...
    hist = new ArrayList<>();

    // Host changes are only collected during the type pass and written to the type definitions in
    // the loop that follows it.
    List<SetValueJob> hostChangedEvents = new ArrayList<>();
    // The counter is shared by all types created in this call, so suffixes keep counting up. The
    // first clash gets _double1, and the next clash on any type gets _double2.
    int doubleNameCounter = 1;

    // Start evaluation of all type changes...
    for (Iterator<TypeFacade> it = typeList.keyList().iterator(); it.hasNext();) {

      // Keys are copied and sorted by enum declaration order. The copy lets cases remove entries
      // from the live map without disturbing this loop.
      TypeFacade etf = it.next();
      ListSortedMap<TypeChangeEvent, Transaction> map = typeList.get(etf);
      List<TypeChangeEvent> keys = new ArrayList<>();
      keys.addAll(map.keyList());
      Collections.sort(keys);

      for (TypeChangeEvent key : keys) {

        Transaction event = map.get(key);
        // A key may already have been removed by an earlier case in this same pass, for example
        // when created and deleted cancel each other. Its transaction is then gone and the key is
        // skipped.
        if (event == null) {
          continue;
        }

        TypeFacade tf = etf;
        TypeDefinition td = etf.td;

        switch (key) {
          case created:
            // A type created and deleted within the same session never reaches the meta model.
            // Clearing the whole map also drops every other pending event for it, and the empty
            // map is removed after the key loop.
            if (map.containsKey(TypeChangeEvent.deleted)) {

              // Remove create and delete if both happened.
              map.clear();
            } else {

              // Here we finalize the type definition with the information from the
              // jobs.

              // Without a name change event the name of the facade is taken
              // as a "fallback".
              if (!keys.contains(TypeChangeEvent.nameChanged)) {

                // The facade's name is copied only when no rename event exists, because the
                // nameChanged case sets the name anyway.
                td.setName(tf.getName());
              }

              tf.updateColor();
              tf.updateLocation();

              // A blank or whitespace-only name is replaced before the uniqueness check, so that
              // check never runs on an empty name.
              if (td.getName().trim().isEmpty()) {

                td.setName("Empty");
              }
              // Make the name unique within the meta model
              TypeDefinition doubleName;
              // Loops until no other type has the name; a lookup that returns td itself counts as
              // free. Example: with types Order and Order_double1 present and the counter at 1, a
              // new Order becomes Order_double1, clashes again, and becomes Order_double1_double2,
              // leaving the counter at 3.
              while ((doubleName = mmm.getMetaModel().getType(
                  td.getName())) != null && doubleName != td) {

                td.setName(td.getName() + "_double" + (doubleNameCounter++));
              }
              mmm.getMetaModel().addType(td);
              setTypeDirty(td);

              // The record for a new type carries the facade's name as its one argument.
              hist.add(new MMHistoryDataRecord(MMChangeEventKey.typeCreated,
                  td, new String[] {
                      tf.getName()
                  }));
            }
            break;

          case deleted:
            if (map.containsKey(TypeChangeEvent.created)) {

              // Remove create and delete if both happened.
              map.remove(TypeChangeEvent.created);
              map.remove(TypeChangeEvent.deleted);
            } else {

              // The task message is swapped for the duration of the deletion and restored at the
              // end of this branch.
              if (task != null) {

                pushMsg = task.msg;
                task.setMsg(I18NKeys.removeUserTypeTask);
              }

              // Records for the type and for each of its own properties are written before any
              // definition is touched, so they still see the complete type.
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.typeDeleted, td, new String[] {}));

              for (PropertyDefinition pd : td.propDefs) {

                hist.add(new MMHistoryDataRecord(
                    MMChangeEventKey.propDeleted, pd, new String[] {}));
              }

              // Delete all property definitions that relate to this type
              for (TypeDefinition rtd : mmm.getMetaModel().types) {

                // Scans every other type for properties whose target is the deleted type. Those
                // relations would otherwise still point to a type that has been removed from the
                // meta model.
                if (rtd != td) {

                  // relation domain/range is in rtd and range/domain is td so
                  // we delete
                  for (Iterator<PropertyDefinition> it2 = rtd.propDefs
                      .iterator(); it2.hasNext();) { // all relations

                    PropertyDefinition rpd = it2.next();
                    if (rpd.getType() == td) { // a relation from td

                      // Clear lists...
                      for (TypedElement te : getElements(rtd)) {

                        // Instance values of such a relation are cleared first. An
                        // InvalidArgumentException is logged and an EvaluationException is
                        // ignored, and in both cases the property is still removed afterwards.
                        try {
                          PropertyHandler.clearPropertyList(
                              te, rpd);
                        } catch (InvalidArgumentException e) {

                          Logger.logInternalError(this, "Problem during "
                              + "saving of MM: Didn't clear property list "
                              + "for " + te + "." + rpd.getName(), e);
                        } catch (EvaluationException ex) {

                          // Do nothing, should be ok!
                        }
                      }

                      // Removal goes through the iterator, since rtd.propDefs is being iterated by
                      // that same iterator at this point.
                      it2.remove();
                      notifyPropertyDeleted(rpd);
                      hist.add(new MMHistoryDataRecord(
                          MMChangeEventKey.propDeleted, rpd, new String[] {}));
                    }
                  }
                }
              }
              // Marking the type for deletion also notifies the history manager and every own
              // property. This happens before the type is removed from the meta model.
              setTypeToBeDeleted(td);

              mmm.getMetaModel().removeUserType(td);

              if (task != null) {

                task.setMsg(pushMsg);
              }
            }
            break;

          case nameChanged:
            // A rename of a type that is being deleted has nothing to apply, so the event is
            // dropped.
            if (tf.isDeleted()) {

              map.remove(key);
            } else {

              // The old name is read from the definition before updateName replaces it, because it
              // is needed for the history record and for the reverse rename below.
              String oldName = etf.td.getName();

              etf.updateName();

              // For a type created in this same call, the creation record already holds the
              // facade's name, so no rename record is written.
              if (!keys.contains(TypeChangeEvent.created)) {

                hist.add(new MMHistoryDataRecord(
                    MMChangeEventKey.typeNameChanged, td, new String[] {
                        oldName
                    }));
              }

              // Was something related before?
              oldName = StringUtil.decapitalize(oldName);

              // Now really all properties
              for (PropertyDefinition pd : etf.td.propDefs) {

                // Only relation properties can have a reverse on another type, so base-typed
                // properties are skipped. A reverse whose name still equals the decapitalized old
                // type name is renamed to follow the type; e.g. after Customer is renamed to
                // Client, a reverse named decapitalize("Customer") becomes decapitalize("Client").
                // Reverses with other names keep them.
                if (!pd.getType().isBaseType()) {

                  pd = pd.reverse;

                  if (pd != null) {

                    String name = pd.getName();

                    if (oldName.equals(name)) {

                      // Was a "relation reverse"...
                      pd.setName(StringUtil
                          .decapitalize(etf.getName()));
                    }
                  }
                }
              }
            }
            break;

          case displayChanged:
            // Events whose facade value already equals the definition are dropped, so unchanged
            // types can end up with an empty map. The following cases use the same check pattern.
            if (tf.isDeleted()
                || StringUtil.equal(tf.display.get(), td.getStringRep())) {

              map.remove(key);
            } else {

              etf.updateDisplay();
            }
            break;

          case hostTypeChanged:
            // Only the record is written here. td.hostType keeps its old value until every type
            // has been processed. When there is no new host, an empty string is recorded as the
            // name.
            if (tf.isDeleted()
                || tf.hostType.get() == td.hostType) {

              map.remove(key);
            } else {

              hostChangedEvents.add((SetValueJob) event);

              TypeDefinition hostType = tf.hostType
                  .get();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.typeHostChanged, td, new String[] {
                      hostType != null ? hostType.getName() : ""
                  }));
            }
            break;

          case moved:
            // A move is a no-op when both coordinates of the facade still match the definition.
            if (tf.isDeleted()
                || (td.x == tf.loc.get().getX() && td.y == tf.loc
                    .get().getY())) {

              map.remove(key);
            } else {

              etf.updateLocation();
            }
            break;

          case parentChildChanged:
            // The branches are exclusive on prntChld. A nonzero value with no parent property
            // creates the pair, zero removes it, and 2 or 1 convert an existing parent property.
            // In those last two branches prntChld is nonzero and the first test failed, so
            // getPropDef("parent") is known to be non-null there.
            if (tf.prntChld != 0
                && td.getPropDef("parent") == null) {

              // children is placed at index 0 and parent at index 1, each set as the other's
              // reverse. children is always to-many, while parent becomes to-many only when
              // prntChld is 2.
              PropertyDefinition pd2 = new PropertyDefinition(
                  td, "children", td);
              td.movePropDef(pd2, 0);

              PropertyDefinition pd = new PropertyDefinition(td,
                  "parent", td);
              td.movePropDef(pd, 1);
              pd.reverse = pd2;
              pd2.reverse = pd;

              pd2.setToMany(true);
              if (tf.prntChld == 2) {

                pd.setToMany(true);
              }
            } else if (tf.prntChld == 0) {

              PropertyDefinition pd = td.getPropDef("parent");
              PropertyDefinition pd2 = td.getPropDef("children");

              // Each of the pair is removed on its own, so a type holding only one of them still
              // loses it. Stored instance values are cleared after the definition has left the
              // type.
              if (pd != null) {

                td.propDefs.remove(pd);
                notifyPropertyDeleted(pd);

                // Clear lists...
                for (TypedElement te : getElements(td)) {

                  try {
                    PropertyHandler.clearPropertyList(te, pd);
                  } catch (InvalidArgumentException e) {

                    Logger.logInternalError(this, "Problem during "
                        + "saving of MM: Didn't clear property list "
                        + "for " + te + "." + pd.getName(), e);
                  } catch (EvaluationException ex) {

                    // Do nothing, should be ok!
                  }
                }
              }

              if (pd2 != null) {

                td.propDefs.remove(pd2);
                notifyPropertyDeleted(pd2);

                // Clear lists...
                for (TypedElement te : getElements(td)) {

                  try {
                    PropertyHandler.clearPropertyList(te, pd2);
                  } catch (InvalidArgumentException e) {

                    Logger.logInternalError(this, "Problem during "
                        + "saving of MM: Didn't clear property list "
                        + "for " + te + "." + pd2.getName(), e);
                  } catch (EvaluationException ex) {

                    // Do nothing, should be ok!
                  }
                }
              }
            } else if (tf.prntChld == 2) {

              PropertyDefinition pd = td.getPropDef("parent");

              // Converts a single parent into a list. For each instance, the former target,
              // unwrapped if it was wrapped, becomes the only list entry. An instance without a
              // parent gets an empty list.
              if (!pd.isToMany()) {

                pd.setToMany(true);

                // Copy elements ...
                for (TypedElement tel : getElements(td)) {

                  IFieldEntry of = tel.getValueIfExist(pd);
                  if (of instanceof IEntryWrapper) {

                    of = ((IEntryWrapper) of).getEntry();
                  }
                  TypedElement ote = (TypedElement) of;
                  PropertyList pl = tel.newPropertyList(pd);
                  if (ote != null) {

                    pl.list.add(ote);
                  }
                }
                setTypeDirty(td);
              }
            } else if (tf.prntChld == 1) {

              PropertyDefinition pd = td.getPropDef("parent");
              PropertyDefinition pd2 = td.getPropDef("children");

              // Converts a parent list back into a single value. The first non-null target is kept
              // and every later one is unrelated through children. Example: a list holding A, B
              // and C sets parent to A and unrelates B and C from the instance.
              if (pd.isToMany()) {

                pd.setToMany(false);

                // Copy elements ...
                for (TypedElement tel : getElements(td)) {

                  PropertyList pl = (PropertyList) tel
                      .getValueIfExist(pd);

                  if (pl != null) {

                    boolean lets = true;

                    // A null entry ends the scan for this instance, and any entries after it are
                    // left untouched.
                    for (IListEntry ele : pl.list) {

                      // Stop at the first missing entry.
                      if (ele == null) {

                        break;
                      }

                      if (ele instanceof IEntryWrapper) {

                        ele = (IListEntry) ((IEntryWrapper) ele)
                            .getEntry();
                      }
                      TypedElement relatedElement = (ele) != null ? (TypedElement) ele
                          .getValue() : null;

                      if (lets) {

                        tel.setPropertyInternal(pd, relatedElement);
                      } else {

                        try {
                          PropertyHandler.unrelate(
                              relatedElement, pd2,
                              tel);
                        } catch (EvaluationException ex) {

                          Logger.logInternalError(this, "Problem "
                              +
                              "during saving of MM: Could not "
                              + "unrelate", ex);
                        }
                      }

                      // lets stays true only while every target seen so far is null. Null targets
                      // are therefore written in turn, and the first non-null target becomes the
                      // kept value.
                      lets &= relatedElement == null;
                    }
                  }
                }
                setTypeDirty(td);
              }
            }
            // This record is added whenever the event is present, whichever branch ran, and it
            // carries the prntChld value itself.
            hist.add(new MMHistoryDataRecord(
                MMChangeEventKey.typePrntChldChanged, td,
                tf.prntChld));
            break;

          case descriptionChanged:
            if (tf.isDeleted()
                || StringUtil.equal(tf.desc.get(), td.info)) {

              map.remove(key);
            } else {

              etf.updateDescription();
            }
            break;

          case responsibleChanged:
            if (tf.isDeleted()
                || StringUtil.equal(tf.responsible.get(),
                    td.responsible)) {

              map.remove(key);
            } else {

              etf.updateResponsible();
            }
            break;

          case colorChanged:
            // Color is compared in its string form, since the definition stores the color as a
            // string.
            if (tf.isDeleted()
                || StringUtil
                    .equal(ColorUtil.getColorString(tf.color), td.color)) {

              map.remove(key);
            } else {

              etf.updateColor();
            }
            break;

          case historyChanged:
            if (tf.isDeleted()
                || tf.history == td.history) {

              map.remove(key);
            } else {

              etf.updateHistory();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.typeHistoryChanged, td,
                  new String[] {}));
            }
            break;
        }
      }

      // A facade whose events all cancelled or turned out to be no-ops is dropped through the key
      // iterator and from the map. A facade with remaining events stays in typeList after this
      // call.
      if (map.isEmpty()) {

        it.remove();
        typeList.remove(etf);
      }
    }

    // Switch host to all changed types in one blow... to avoid
    // inconsistencies...
    for (SetValueJob sc : hostChangedEvents) {

      // Hosts are applied in one pass after all type events. This way no host changes while other
      // types' host events are still being compared against their old hosts.
      TypeFacade etf = (TypeFacade) sc.element;
      etf.td.hostType = etf.hostType.get();
    }

    // The same for the property list ...
    for (Iterator<PropertyFacade> it = propertyList.keyList().iterator(); it
        .hasNext();) {

      PropertyFacade pf = it.next();
      ListSortedMap<PropertyChangeEvent, Transaction> map = propertyList
          .get(pf);

      // Properties of a deleted type need no handling of their own, because deleting the type
      // already removed or marked them, so all their events are dropped.
      if (pf.type.isDeleted()) {

        // Remove all events if the type is removed.
        map.clear();
      } else if (pf.isDeleted()) {

        // Remove create and delete if both happened. or just everything if
        // property is deleted.
        if (map.containsKey(PropertyChangeEvent.created)) {

          // Remove from list...
          it.remove();
          // Dropping the facade from both the key iterator and the map ends all handling of a
          // property created and deleted in the same session.
          propertyList.remove(pf);
          continue;
        } else {

          // ONLY DELETE
          Transaction ev = map.get(PropertyChangeEvent.deleted);
          // A deleted property needs only its deletion. Every other pending change is discarded,
          // and only the deleted transaction is put back.
          map.clear();
          map.put(PropertyChangeEvent.deleted, ev);
        }
      }

      List<PropertyChangeEvent> keys = new ArrayList<>(
          map.keyList());
      Collections.sort(keys);

      for (PropertyChangeEvent key : keys) {

        // As in the type pass, a key removed by an earlier case in this pass has no transaction
        // left and is skipped.
        Transaction event = map.get(key);
        if (event == null) {
          continue;
        }

        PropertyDefinition pd = pf.pd;

        switch (key) {
          case created:
            if (map.containsKey(PropertyChangeEvent.deleted)) {

              map.remove(PropertyChangeEvent.created);
              map.remove(PropertyChangeEvent.deleted);
            } else {

              // A new facade may or may not already hold a definition. Either way, owner, name and
              // target type come from the facade, and the owner is marked dirty.
              if (pf.pd == null) {

                pf.pd = pd = new PropertyDefinition(
                    pf.type.td, pf.getName(),
                    pf.getTargetType());
              } else {

                pd.setName(pf.getName());
                pd.setType(pf.getTargetType());
              }
              setTypeDirty(pd.getOwner());

              // For a controlled path facade, the target type is replaced by the type the
              // controlled path manager derives from the definition. This happens after the
              // definition has its owner and name.
              if (pf instanceof CPathFacade) {

                pd.setType(cmgr.getCPathType(pd));
              }

              // update copies the remaining facade settings to the definition before the record
              // reads getPropName.
              pf.update();

              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propCreated, pd, new String[] {
                      pd.getPropName()
                  }));
            }
            break;

          case deleted:
            // The definition leaves its owner first. Then instance values are cleared and
            // listeners are notified, in that order.
            pd.getOwner().propDefs.remove(pd);

            // Clear lists...
            for (TypedElement te : getElements(pd.getOwner())) {

              try {
                PropertyHandler.clearPropertyList(te, pd);
              } catch (InvalidArgumentException e) {

                Logger.logInternalError(this, "Problem during "
                    + "saving of MM: Didn't clear property list "
                    + "of deleted property for " + te + "."
                    + pd.getName(), e);
              } catch (EvaluationException ex) {

                // Do nothing, should be ok!
              }
            }

            notifyPropertyDeleted(pd);

            hist.add(new MMHistoryDataRecord(
                MMChangeEventKey.propDeleted, pd, new String[] {}));
            break;

          case nameChanged:
            // The rename is skipped for deleted facades and when the name is unchanged; the record
            // keeps the old name as its argument.
            if (pf.isDeleted()
                || StringUtil.equal(pf.getName(), pd.getName())) {

              map.remove(key);
            } else {

              String oldName = pd.getName();

              pd.setName(pf.getName());
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propNameChanged, pd,
                  new String[] {
                      oldName
                  }));
            }
            break;

          case typeChanged:
            if (pf.isDeleted()
                || pf.getTargetType() == pd.getType()) {

              map.remove(key);
            } else {

              // Both types are kept. The new one is used to adapt values, and the old one to
              // recognize default values and to let the history manager convert entries.
              TypeDefinition newType = pf.getTargetType();
              TypeDefinition oldType = pd.getType();

              pd.setType(newType);
              pd.resetFormatter();

              if (task != null) {

                pushMsg = task.msg;
                task.setMsg(I18NKeys.convertPropertyTypeTask);
              }

              boolean changed = false;

              // Adapt existing entries to the new type...
              for (TypedElement tel : getElements(pd.getOwner())) {

                // Each instance's stored value is read before adaption. An instance without a
                // value is skipped, unless the property has a list of fixed values; in that case
                // the old type's default, adapted to the new type, is used as the starting value.
                IFieldEntry of = tel.getValueIfExist(pd);
                if (of instanceof TypedElement) {

                  of = ((IEntryWrapper) of).getEntry();
                }

                if (of == null) {

                  if (pd.getValuesList() != null) {

                    try {
                      of = pd.adaptValue(oldType.getDefaultValue());
                    } catch (EvaluationException e) {
                      // Simply do nothing.
                    }
                  } else {

                    continue;
                  }
                }

                if (of != null) {
                  IFieldEntry entry = of instanceof IEntryWrapper ? ((IEntryWrapper) of).getEntry()
                      : of;

                  IFieldEntry entry2 = null;

                  // A value equal to the old type's default is replaced by the adapted default
                  // instead of being adapted itself. When adaption fails, the error is logged and
                  // entry2 stays null, and that null is then passed on as the new value.
                  try {
                    // Adaption of value...
                    entry2 = oldType.isDefaultValue(entry) ? pd
                        .adaptValue(oldType
                            .getDefaultValue()) : pd.adaptValue(entry);
                  } catch (EvaluationException e1) {

                    Logger.logInternalError(this, "Problem "
                        + "during saving of MM: Could not "
                        + "convert property type for " + tel
                        + "."
                        + pd.getName(), e1);
                  }

                  // History entries are converted by the history manager. Plain values are written
                  // through PropertyHandler and read back, because the stored value may itself be
                  // a history entry that then needs the same conversion.
                  if (of instanceof HistoryEntry) {

                    hmgr.adaptEntry((HistoryEntry) of, entry2, oldType);
                  } else {

                    try {
                      PropertyHandler.setFieldEntry(tel, pd, entry2);
                      of = tel.getValueIfExist(pd);
                      if (of instanceof HistoryEntry) {

                        hmgr.adaptEntry((HistoryEntry) of, entry2, oldType);
                      }
                    } catch (InvalidArgumentException iae) {

                      Logger.logInternalError(this, "Problem during "
                          + "saving of MM: Could not convert "
                          + "property type for " + tel + "."
                          + pd.getName(), iae);
                    } catch (EvaluationException ex) {

                      Logger.logInternalError(this, "Problem during "
                          + "saving of MM: Could not convert "
                          + "property type for " + tel + "."
                          + pd.getName(), ex);
                    }
                  }
                  // changed is set for every instance that had a value, whether or not conversion
                  // succeeded, and it decides the dirty mark on the owner below.
                  changed = true;
                }
              }

              if (hmgr != null) {

                hmgr.propTypeChanged(pd, oldType);
              }

              if (task != null) {

                task.setMsg(pushMsg);
              }

              if (changed) {

                setTypeDirty(pd.getOwner());
              }

              // The record carries the new type's index from BaseTypeFactory rather than the
              // type's name.
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propTypeChanged, pd,
                  BaseTypeFactory.getTypeIndex(pd.getType())));
            }
            break;

          case fixedValuesChanged:
            if (pf.isDeleted()
                || StringUtil.equal(pf.fixValues.get(), pd.getValues())) {

              map.remove(key);
            } else {

              pf.update();
              // Example: values a, b and c are recorded as "a,b,c"; a property without a value
              // list is recorded with an empty string.
              List<String> v = pd.getValuesList();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propFixedValuesChanged, pd,
                  new String[] {
                      v != null ? StringUtil.join(v, ",") : ""
                  }));
            }
            break;

          case defaultFormatChanged:
            if (pf.isDeleted()
                || StringUtil.equal(pf.getFormatter().getPattern(),
                    pd.defltFormat)) {

              map.remove(key);
            } else {

              pf.update();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propDefltFormatChanged, pd,
                  new String[] {}));
            }
            break;

          case displayChanged:
            if (pf.isDeleted()
                || StringUtil.equal(pf.defltHeading.get(),
                    pd.defltHeadline)) {

              map.remove(key);
            } else {

              pf.update();
            }
            break;

          case copyChanged:
            if (pf.isDeleted()
                || pf.copy.get() == pd.copy) {

              map.remove(key);
            } else {

              pf.update();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propCopyChanged, pd,
                  new String[] {}));
            }
            break;

          case uniqueChanged:
            if (pf.isDeleted()
                || pf.unique.get() == pd.unique) {

              map.remove(key);
            } else {

              pf.update();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propUniqueChanged, pd,
                  pd.unique));
            }
            break;

          case historyChanged:
            if (pf.isDeleted()
                || pf.history.get() == pd.history) {

              map.remove(key);
            } else {

              pf.update();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propHistoryChanged, pd,
                  new String[] {}));
            }
            break;

          case defltValueChanged:
            // Unlike the other settings, a default value event is applied without a prior
            // comparison; only deletion of the property cancels it.
            if (pf.isDeleted()) {

              map.remove(key);
            } else {

              pf.update();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propDefltValueChanged, pd,
                  new String[] {
                      pd.getDfltValue()
                  }));
            }
            break;

          case descriptionChanged:
            if (pf.isDeleted()
                || StringUtil.equal(pf.desc.get(), pd.info)) {

              map.remove(key);
            } else {

              pf.update();
            }
            break;

          case responsibleChanged:
            if (pf.isDeleted()
                || StringUtil.equal(pf.responsible.get(),
                    pd.responsible)) {

              map.remove(key);
            } else {

              pf.update();
            }
            break;

          case moved:
            // offset counts the owner's properties ahead of its first base-typed property, the
            // place where moveBeforeFirstBaseProp puts new relations. Example: owner properties
            // rel1, rel2, name and age give offset 2, so a facade at index 1 of its type facade's
            // props is moved to index 3. Without any base-typed property, offset equals the number
            // of properties.
            int offset = 0;
            for (PropertyDefinition cand : pf.pd.getOwner().propDefs) {

              if (cand.getType().isBaseType()) {
                break;
              }

              offset++;
            }

            int idx = pf.type.props.indexOf(pf) + offset;
            pf.type.td.movePropDef(pd, idx);
            break;

          case controlledPathChanged:
            // In this case we also might changed controlled paths...
            cmgr.initializeControlledPathTypeDefinitions();

            // The controlled path type definitions are reinitialized before the comparison, even
            // when the event is then dropped. The comparison casts pf to CPathFacade, so this
            // event only works for controlled path facades.
            String paFoRe = pd.getValues();
            if (pf.isDeleted()
                || StringUtil.equal(
                    ((CPathFacade) pf).getPath(), paFoRe)) {

              map.remove(key);
            } else {

              pf.update();
              hist.add(new MMHistoryDataRecord(
                  MMChangeEventKey.propCPathChanged, pd,
                  new String[] {
                      pf.pd.getValues()
                  }));
            }
            break;
        }
      }

      // As for types, a property facade left without events is dropped, and one with remaining
      // events stays in propertyList.
      if (map.isEmpty()) {

        it.remove();
        propertyList.remove(pf);
      }
    }

    // Finally the Relations...
    for (Iterator<RelationFacade> it = relationList.keyList().iterator(); it
        .hasNext();) {

      RelationFacade rf = it.next();
      ListSortedMap<RelationChangeEvent, Transaction> map = relationList
          .get(rf);
      List<RelationChangeEvent> keys = new ArrayList<>();
      keys.addAll(map.keyList());
      Collections.sort(keys);

      // The label lets the cardinality handling, which sits inside an inner loop and a switch,
      // drop the current key and go straight to the next key.
      nextKey: for (RelationChangeEvent key : keys) {

        Transaction event = map.get(key);
        if (event == null) {
          continue;
        }

        TypeFacade fromTypeFacade = rf.end1;
        TypeFacade toTypeFacade = rf.end2;
        // reverse tells which side of the relation the transaction changed. The cardinality case
        // may flip it to handle the second side.
        boolean reverse = ((IRelationTransaction) event).getReverse();

        switch (key) {
          case created:
            if (map.containsKey(RelationChangeEvent.deleted)) {

              // Remove create and delete if both happened.
              map.remove(RelationChangeEvent.created);
              map.remove(RelationChangeEvent.deleted);
            } else {

              // Create user relation
              if (!fromTypeFacade.isDeleted()
                  && !toTypeFacade.isDeleted()) {

                // Relations are created only when both end types survive. The record holds both
                // new definitions.
                createNewRelations(rf);

                // Both ends are dirtied here because createNewRelations is static and marks
                // nothing itself.
                setTypeDirty(rf.end1.td);
                setTypeDirty(rf.end2.td);

                hist.add(new MMHistoryDataRecord(
                    MMChangeEventKey.relCreated,
                    rf.pd1, rf.pd2, new String[] {}));
              }
            }
            break;

          case deleted:
            if (map.containsKey(RelationChangeEvent.created)) {

              // Remove create and delete if both happened.
              map.remove(RelationChangeEvent.created);
              map.remove(RelationChangeEvent.deleted);
            } else {

              if (!fromTypeFacade.isDeleted()
                  && !toTypeFacade.isDeleted()) {

                // A composite relation stands for several member relations. Each member returned
                // by getElementsWithoutNew is deleted on its own, while the record names the
                // composite's own definitions.
                if (rf instanceof RelationCompositeFacade) {

                  for (RelationFacade child : ((RelationCompositeFacade) rf).members
                      .getElementsWithoutNew()) {

                    deleteRelation(child);
                  }
                } else {

                  deleteRelation(rf);
                }

                hist.add(new MMHistoryDataRecord(
                    MMChangeEventKey.relDeleted, rf.pd1,
                    rf.pd2,
                    new String[] {}));
              }
            }
            break;

          case cardinalityChanged:
            if (rf.isDeleted()) {

              // Do nothing...!
              map.remove(key);
            } else {

              // The loop runs once, or twice when the transaction covers both sides, flipping
              // reverse at the end of the first pass.
              for (int i = 0; i < 2; i++) {

                // Each pass starts from the facade's current definitions, so a definition created
                // or removed in the first pass is seen in the second.
                PropertyDefinition pd1 = rf.pd1, pd2 = rf.pd2;
                String name = rf.name1;
                int cd = 0;
                // For the reverse side the roles swap: pd2, name2 and cardinality slot 1 become
                // the changed ones, and the ends are swapped for creating a new definition.
                if (reverse) {

                  fromTypeFacade = rf.end2;
                  toTypeFacade = rf.end1;
                  pd1 = rf.pd2;
                  pd2 = rf.pd1;
                  name = rf.name2;
                  cd = 1;
                }

                int objValue = rf.cardinality[cd];

                switch (objValue) {
                  // Removing a side that is already absent has nothing to do and drops the key.
                  // Otherwise the definition leaves its owner, its reverse loses both the link and
                  // its primary flag, instance values on this side are cleared, and the facade
                  // slot for this side is set to null.
                  case RelationFacade.TO_NONE:
                    if (pd1 == null) {

                      map.remove(key);
                      continue nextKey;
                    }

                    pd1.getOwner().propDefs.remove(pd1);
                    notifyPropertyDeleted(pd1);

                    if (pd1.reverse != null) {

                      pd1.reverse.reverse = null;
                      pd1.reverse.primary = false;
                    }

                    // Clear lists...
                    for (TypedElement te : getElements(pd1
                        .getOwner())) {

                      try {
                        PropertyHandler.clearOneSideRelation(te, pd1);
                      } catch (InvalidArgumentException ex) {

                        Logger.logInternalError(this, "Problem "
                            +
                            "during saving of MM: Could not "
                            + "clear relation value for " + te
                            + "." + pd1.getName(), ex);
                      } catch (EvaluationException ex) {

                        // Do noting here -> Seems to be ok.
                      }
                    }

                    if (reverse) {

                      rf.pd2 = null;
                    } else {

                      rf.pd1 = null;
                    }
                    break;

                  case RelationFacade.TO_ONE:
                    // An existing side becomes primary when the other side exists, is
                    // single-valued and is not primary, and this side is not primary yet.
                    if (pd1 != null) {

                      // Try to update stuff.
                      if (pd2 != null
                          && (!pd2.isToMany() && !pd2.primary)
                          && (!pd1.primary)) {

                        pd1.primary = true;
                        setTypeDirty(pd1.getOwner());
                      }

                      // See if it is a change
                      if (pd1.isToMany()) { // Do update

                        // Change pd...
                        pd1.setToMany(false);
                        setTypeDirty(pd1.getOwner());

                        // Delete elements expect
                        // reference...
                        for (TypedElement te : getElements(pd1
                            .getOwner())) {

                          // Converts each instance's list to a single value by the same rule as
                          // the parent case in the type pass. The first non-null target is kept,
                          // and every later target is unrelated through pd2; that step is skipped
                          // when there is no pd2.
                          IFieldEntry oListObj = te
                              .getValueIfExist(pd1);
                          if (oListObj instanceof PropertyList) {

                            PropertyList pl = ((PropertyList) oListObj);

                            boolean lets = true;

                            for (IListEntry ele : pl.list) {

                              // Stop at the first missing entry.
                              if (ele == null) {
                                break;
                              }

                              if (ele instanceof IEntryWrapper) {

                                ele = (IListEntry) ((IEntryWrapper) ele)
                                    .getEntry();
                              }
                              TypedElement relatedElement = (ele) != null ? (TypedElement) ele
                                  .getValue() : null;

                              if (lets) {

                                te.setPropertyInternal(pd1,
                                    relatedElement);
                              } else if (pd2 != null) {

                                try {
                                  PropertyHandler.unrelate(
                                      relatedElement,
                                      pd2,
                                      te);
                                } catch (EvaluationException ex) {

                                  Logger.logInternalError(
                                      this,
                                      "Problem during saving of "
                                          + "MM: Could not unrelate",
                                      ex);
                                }
                              }

                              lets &= relatedElement == null;
                            }
                          }
                        }
                      } else {

                        // A side that is already single-valued needs no change, so the key is
                        // dropped.
                        map.remove(key);
                        continue nextKey;
                      }
                    } else { // Its new

                      // A missing side is created as a single-valued definition owned by the
                      // changed side's type, named with that side's name, and stored in the
                      // matching facade slot.
                      pd1 = createDirectedRelation(
                          fromTypeFacade, toTypeFacade, name);

                      if (reverse) {

                        rf.pd2 = pd1;
                      } else {

                        rf.pd1 = pd1;
                      }
                      setTypeDirty(pd1.getOwner());

                      // Create reverse connection..
                      if (pd2 != null) {

                        pd1.reverse = pd2;
                        pd2.reverse = pd1;

                        // The new side becomes primary when the other side is a single-valued
                        // relation that is not primary.
                        if (!pd2.isToMany() && !pd2.primary) {

                          pd1.primary = true;
                        }

                        // Copy already set values...
                        Set<Integer> pks = new HashSet<>();
                        // Values are copied from the existing other side: each target element is
                        // set to point back at its source through pd1. pks holds the primary keys
                        // of targets already assigned, and a target reached again is unrelated
                        // from the later source because pd1 holds one value. Example: if A1, met
                        // first, and A2 both relate to B1 through pd2, B1 gets A1 and the link
                        // from A2 to B1 is removed.
                        for (TypedElement oet : getElements(pd2
                            .getOwner())) {

                          try {
                            List<TypedElement> lst = PropertyHandler.getRelatedAsList(oet, pd2);

                            for (TypedElement te : lst) {

                              if (pks.contains(te.pk)) {

                                // Remove from the other side!
                                PropertyHandler.unrelate(oet, pd2, te);
                                setTypeDirty(pd2.getOwner());
                              } else {

                                PropertyHandler.setFieldEntry(te, pd1, oet);
                                pks.add(te.pk);
                              }
                            }

                          } catch (InvalidArgumentException iae) {

                            Logger.logInternalError(this, "Problem "
                                +
                                "during saving of MM: Could not "
                                + "set relation value", iae);
                          } catch (EvaluationException ex) {

                            Logger.logInternalError(this, "Problem "
                                +
                                "during saving of MM: Could not "
                                + "set relation value", ex);
                          }
                        }
                      }
                    }

                    // none checks the opposite side's cardinality slot: slot 0 when handling the
                    // reverse side, slot 1 otherwise. Only when that side is TO_NONE are the
                    // facade's description and responsible copied onto this definition.
                    boolean none = reverse
                        && rf.cardinality[0] == RelationFacade.TO_NONE
                        ||
                        (!reverse && rf.cardinality[1] == RelationFacade.TO_NONE);

                    if (rf.desc != null && none) {

                      pd1.info = rf.desc;
                    }

                    if (rf.resp != null && none) {

                      pd1.responsible = rf.resp;
                    }
                    break;

                  case 2:
                    // An existing single-valued side is converted into a list per instance,
                    // holding the former target when there was one. A side that is already
                    // multi-valued drops the key instead.
                    if (pd1 != null) {

                      if (pd1.isToMany()) {

                        map.remove(key);
                        continue nextKey;
                      }

                      pd1.setToMany(true);

                      // Copy already set values...
                      for (TypedElement te : getElements(pd1
                          .getOwner())) {

                        IFieldEntry oListObj = te.getValueIfExist(pd1);
                        if (oListObj instanceof IEntryWrapper) {

                          oListObj = ((IEntryWrapper) oListObj).getEntry();
                        }
                        if (!(oListObj instanceof PropertyList)) {

                          TypedElement ote = (oListObj instanceof TypedElement) ? (TypedElement) oListObj
                              .getValue()
                              : null;

                          PropertyList pl = te.newPropertyList(pd1);
                          setTypeDirty(pd1.getOwner());
                          if (ote != null) {

                            pl.list.add(ote);
                          }
                        }
                      }
                    } else { // Its new

                      // A missing side is created multi-valued. Its lists are filled from the
                      // other side by checking, for every pair of an element owning pd2 and an
                      // element owning pd1, whether the first relates to the second;
                      // getRelatedAsList is called once per pair.
                      pd1 = createDirectedRelation(
                          fromTypeFacade, toTypeFacade, name);

                      pd1.setToMany(true);

                      if (reverse) {

                        rf.pd2 = pd1;
                      } else {

                        rf.pd1 = pd1;
                      }

                      // Create reverse connection..
                      if (pd2 != null) {

                        pd1.reverse = pd2;
                        pd2.reverse = pd1;

                        // Copy already set values...
                        for (TypedElement oet : getElements(pd2
                            .getOwner())) {

                          for (TypedElement te : getElements(pd1
                              .getOwner())) {

                            try {

                              List<TypedElement> lst = PropertyHandler.getRelatedAsList(oet, pd2);
                              if (lst.contains(te)) {

                                IFieldEntry oListObj = te.getValueIfExist(pd1);
                                if (oListObj instanceof IEntryWrapper) {

                                  oListObj = ((IEntryWrapper) oListObj).getEntry();
                                }
                                if (oListObj == null) {

                                  te.newPropertyList(pd1).list
                                      .add(oet);
                                } else {

                                  ((PropertyList) oListObj).list
                                      .add(oet);
                                }
                                setTypeDirty(pd1.getOwner());
                              }

                            } catch (InvalidArgumentException iae) {

                              Logger.logInternalError(this, "Problem "
                                  +
                                  "during saving of MM: Could not "
                                  + "set relation value for " + te
                                  + "." + pd1.getName(), iae);
                            }
                          }
                        }
                      }
                    }

                    // After this branch neither side is primary.
                    pd1.primary = false;
                    if (pd2 != null) {
                      pd2.primary = false;
                    }

                    none = reverse && rf.cardinality[0] == RelationFacade.TO_NONE
                        || (!reverse && rf.cardinality[1] == RelationFacade.TO_NONE);

                    if (rf.desc != null && none) {

                      pd1.info = rf.desc;
                    }

                    if (rf.resp != null && none) {

                      pd1.responsible = rf.resp;
                    }
                    break;
                }

                // Each pass writes one record with the definition of the side it handled and the
                // new cardinality value.
                hist.add(new MMHistoryDataRecord(
                    MMChangeEventKey.relStateChanged, pd1, objValue));

                // Only a transaction flagged for both sides gets a second pass, which handles the
                // opposite side.
                if (((IRelationTransaction) event).doBothSides()) {

                  reverse = !reverse;
                } else {

                  break;
                }
              }
            }
            break;
        }
      }

      if (map.isEmpty()) {

        // As for types and properties, a relation facade left without events is dropped, and the
        // others stay in relationList.
        it.remove();
        relationList.remove(rf);
      }
    }

    } finally {
      if (hmgr != null) {

        // Reattaching in finally means listeners are restored on every exit from the processing,
        // including one by exception.
        hmgr.rehookEventUpdateListeners();
      }
    }

    // Any facade still holding events means some change was applied, which marks the meta model
    // manager dirty.
    if (!typeList.isEmpty() || !propertyList.isEmpty()
        || !relationList.isEmpty()) {

      mmm.dirtyRegistered = true;
    }

    // clear the ui-controller undo list
    // no rollback possible from here!!!
    controller.clearUndoList();

    // Validation paths and controlled path rules are refreshed only after every definition has
    // changed, so they see the final meta model.
    vmgr.globalContext.validationCtx.updatePaths();
    updateControlledPathRules();

    return hist;
  }

  /**
   * Active paths and other related objects are partial on listener basis. So there are no fine-grained updates
   * about the absence/availability of specific paths based on the current model. This method is called to
   * explicitly update all information where there might be a dependence.
   */
  private void activateControlledPathRules() {

    // Delegates to the controller; implementChanges runs this before it reads any event.
    controller.activateAllRules();
  }

  /**
   * Active paths and other related objects are partial on listener basis. So there are no fine-grained updates
   * about the absence/availability of specific paths based on the current model. This method is called to
   * explicitly update all information where there might be a dependence.
   */
  private void updateControlledPathRules() {

    // Delegates to the controller; implementChanges runs this as its last step after all changes
    // are applied.
    controller.updatePaths();
  }

  /**
   * List of all recent type changes.
   */
  ListSortedMap<TypeFacade, ListSortedMap<TypeChangeEvent, Transaction>> typeList = new ListSortedMap<>();

  /**
   * List of all recent property changes.
   */
  ListSortedMap<PropertyFacade, ListSortedMap<PropertyChangeEvent, Transaction>> propertyList = new ListSortedMap<>();

  /**
   * List of all recent relation changes.
   */
  ListSortedMap<RelationFacade, ListSortedMap<RelationChangeEvent, Transaction>> relationList = new ListSortedMap<>();

  /**
   * Get the original message key for an operation.
   * 
   * @param op operation to analyze
   * @return message key of the operation
   */
  private II18nMsg getMsgKey(IChangeOperation op) {

    // Messages can be nested. Following key until the result is no longer an I18NMessage yields
    // the innermost key, which implementChanges casts to an event enum. A message that is not an
    // I18NMessage is returned as it is.
    II18nMsg result = op.getMsg();
    while (result instanceof I18NMessage) {

      result = ((I18NMessage) result).key;
    }
    return result;
  }

  /**
   * Creates the two properties related to each other for a relation that does not exist yet (use during saving
   * meta model)
   *
   * @param rf Property/RelationFaceade to create
   */
  public static void createNewRelations(RelationFacade rf) {

    // A relation that already has its first definition is left untouched, so calling this again
    // after creation has no effect.
    if (rf.pd1 != null) {
      return;
    }

    TypeDefinition fromTD = rf.end1.td;
    TypeDefinition toTD = rf.end2.td;

    // check if this relation's names are already used
    String ns1 = (!"".equals(rf.name1.trim()) ? rf.name1.trim() : StringUtil.decapitalize(toTD.getName()));
    // Names fall back to the decapitalized name of the opposite type when the facade's name is
    // blank after trimming. Example: from Order to Customer with an empty name1, Order gets a
    // property named decapitalize("Customer"). A name the owner already uses aborts with an
    // InternalError before any definition is created.
    if (fromTD.containsPropDef(ns1)) {
      throw new InternalError("a second relation wants to be created with the same name: " + fromTD.getName() + "."
          + ns1);
    }

    String ns2 = (!"".equals(rf.name2.trim()) ? rf.name2.trim() : StringUtil.decapitalize(fromTD.getName()));
    if (toTD.containsPropDef(ns2)) {
      throw new InternalError("a second relation wants to be created with the same name: " + toTD.getName() + "."
          + ns2);
    }

    PropertyDefinition pd, reverse;
    // Both definitions are stored in the facade and linked as each other's reverse.
    rf.pd1 = pd = new PropertyDefinition(fromTD, ns1, toTD);
    rf.pd2 = reverse = new PropertyDefinition(toTD, ns2, fromTD);
    pd.reverse = reverse;
    reverse.reverse = pd;

    // Cardinality slot 0 governs the end1 side and slot 1 the end2 side. Any value other than
    // TO_MANY leaves that side single-valued.
    if (rf.cardinality[0] == RelationFacade.TO_MANY) {
      pd.setToMany(true);
    }

    if (rf.cardinality[1] == RelationFacade.TO_MANY) {
      reverse.setToMany(true);
    }

    // Assure order...
    moveBeforeFirstBaseProp(pd);
    // Like pd, the reverse is moved ahead of its owner's first base-typed property, so relations
    // stay grouped before plain values.
    moveBeforeFirstBaseProp(reverse);
  }

  /**
   * Creates a single property
   *
   * @param fromTD facade of the type owning the new property
   * @param toTD facade of the type the new property refers to
   * @param ns name of the new property
   * @return the created property definition
   */
  private PropertyDefinition createDirectedRelation(TypeFacade fromTD, TypeFacade toTD, String ns) {

    // Unlike createNewRelations, this creates one side only, sets no reverse or cardinality and
    // does not store the result in a facade; the caller does that.
    PropertyDefinition pd = new PropertyDefinition(fromTD.td, ns, toTD.td);
    moveBeforeFirstBaseProp(pd);
    return pd;
  }

  /**
   * Move a property before the first base property.
   *
   * @param spd The property to move
   */
  private static void moveBeforeFirstBaseProp(PropertyDefinition spd) {

    // Scans the owner's list for the first base-typed property and moves spd to that index.
    // Example: with rel, name and age, the first base property is at 1 and spd goes there. When
    // the owner has no base-typed property, nothing is moved.
    List<PropertyDefinition> pds = spd.getOwner().propDefs;
    for (int i = 0; i < pds.size(); i++) {

      PropertyDefinition pd = pds.get(i);
      if (pd.getType().isBaseType()) {

        spd.getOwner().movePropDef(spd, i);
        break;
      }
    }
  }

  /**
   * Deletes the two properties and all related values
   *
   * @param rf relation whose properties are deleted
   */
  private void deleteRelation(RelationFacade rf) {

    // Each side is handled alone and skipped when null. Instance values are cleared first, then
    // the definition leaves its owner and listeners are notified.
    PropertyDefinition pd = rf.pd1;
    if (pd != null) {

      TypeDefinition td = pd.getOwner();

      // Clear lists...
      for (TypedElement te : getElements(td)) {

        try {
          PropertyHandler.clearPropertyList(te, pd);
        } catch (InvalidArgumentException e) {

          Logger.logInternalError(this, "Problem during "
              + "saving of MM: Didn't clear property list "
              + "of deleted relation for " + te + "."
              + pd.getName(), e);
        } catch (EvaluationException ex) {

          // Do nothing, should be ok!
        }
      }

      td.propDefs.remove(pd);
      notifyPropertyDeleted(pd);
    }

    pd = rf.pd2;
    if (pd != null) {

      TypeDefinition td = pd.getOwner();

      // Clear lists...
      for (TypedElement te : getElements(td)) {

        try {
          PropertyHandler.clearPropertyList(te, pd);
        } catch (InvalidArgumentException e) {

          Logger.logInternalError(this, "Problem during "
              + "saving of MM: Didn't clear property list "
              + "of deleted relation for " + te + "."
              + pd.getName(), e);
        } catch (EvaluationException ex) {

          // Do nothing, should be ok!
        }
      }

      td.propDefs.remove(pd);
      notifyPropertyDeleted(pd);
    }
  }

  /**
   * Get all elements of a type.
   * 
   * @param element type to look up
   * @return array of all elements of this type
   */
  private TypedElement[] getElements(TypeDefinition element) {

    // Without a kernel manager an empty array is returned, so every instance loop in this class
    // then does nothing.
    if (kmgr != null) {

      return kmgr.getTypeManager(element).getElements();
    }

    return new TypedElement[] {};
  }

  /**
   * Mark a type as "dirty" such that its instances become updated in the model.
   * 
   * @param td type to mark as "dirty"
   */
  private void setTypeDirty(TypeDefinition td) {

    // Base types are never marked, which lets callers pass a property's target type without
    // checking it first.
    if (kmgr != null && !td.isBaseType()) {

      kmgr.getTypeManager(td).markDirty();
    }
  }

  /**
   * Mark a type as "to-be-deleted" such that it will not be present after the current model update anymore.
   * 
   * @param td type to mark as "to-be-deleted"
   */
  private void setTypeToBeDeleted(TypeDefinition td) {

    // The kernel flag, the history notice and the notice for each own property are all done here.
    // The type itself is removed from the meta model by the caller afterwards.
    if (kmgr != null) {
      kmgr.getTypeManager(td).toBeDeleted = true;
    }
    if (hmgr != null) {
      hmgr.typeDeleted(td);
    }
    for (PropertyDefinition pd : td.propDefs) {

      notifyPropertyDeleted(pd);
    }
  }

  /**
   * Inform the model manager and history manager that a property has been removed from the model.
   * 
   * @param pd property definition that is removed from the model
   */
  private void notifyPropertyDeleted(PropertyDefinition pd) {

    // Both the owner and the target type are dirtied, since instances on either end may hold
    // values for this property. A base-typed target is ignored by setTypeDirty.
    setTypeDirty(pd.getOwner());
    setTypeDirty(pd.getType());
    if (hmgr != null) {
      hmgr.propertyDeleted(pd);
    }
  }
}
