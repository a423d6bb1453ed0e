package de.evbenia.model.elements.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.events.ElementCreatedEvent;
import de.evbenia.model.elements.process.events.ElementDeletedEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Provides the basic OO <strong>C</strong>reate/<strong>R</strong>ead/<strong>U</strong>pdate/<strong>D</strong>elete operations
 * on {@link TypedElement}s: <em>create</em>, <em>load</em>, <em>update</em>, <em>unDelete</em>, <em>delete</em>, <em>erase</em>.
 * (<em>read</em> is performed via methods such as <em>getElement</em> or <em>getElements</em>).</p> 
 */
public class TypeManager {
	/**
	 * Declaration of the managed type.
	 */
	private final TypeDefinition td;
	/**
	 * Currently managed (not deleted) elements.
	 */
	private Map<Integer, TypedElement> activeMap = new HashMap<>();
	/**
	 * Logically deleted elements.
	 */
	private Map<Integer, TypedElement> deletedMap = new HashMap<>();
	/**
	 * State defining whether any unsaved changes are present.
	 */
	private boolean dirty;
	/**
	 * State defining whether modifications are final (and should not be undone by a revert action).
	 */
	private boolean finalDirty;
	/**
	 * State determining whether elements of this type should be deleted.
	 */
	public boolean toBeDeleted;
	/**
	 * Lower bound for primary keys, taken into account besides the keys in the maps.
	 */
	public int highestHistPk = -1;
	/**
	 * Largest known primary key... so far.
	 */
	private int highestPk = -1;
	
	/**
	 * Constructor.
	 * @param td				type declaration for all contained elements
	 */
	public TypeManager(TypeDefinition td) {
		this.td=td;
	}
	
	/**
	 * Getter for the associated type definition.
	 * @return de.evbenia.model.metamodel.entities.TypeDefinition
	 */
	public TypeDefinition getType() {
		return td;
	}

	/**
	 * Marks the database as dirty, i.e., the dirty state is marked with <code>true</code>.
	 */
	public void markDirty() {
		this.dirty=true;
	}
	/**
	 * Marks the database as dirty and sets the dirty state to final (i.e.,
	 * it can not be undone with a revert action).
	 */
	public void markDirtyFromCR() {
		this.dirty=true;
		this.finalDirty=true;
	}
	/**
	 * Supplies information on dirty state.
	 * @return boolean		true if any changes have been done which are not saved yet
	 */
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * Resets the state dirty.
	 * @return boolean		true if any changes had been done which were not saved yet
	 */
	public boolean checkAndResetDirtyState() {
		// Read-then-clear; finalDirty is left untouched and needs clearFinalDirty.
		boolean result=dirty;
		dirty=false;
		return result;
	}
	/**
	 * Supplies the information on final dirty state.
	 * @return boolean		true if any final changes had been done which are not saved yet
	 */
	public boolean isFinalDirty() {
		return finalDirty;
	}
	/**
	 * Resets the state finalDirty.
	 */
	public void clearFinalDirty() {
		this.finalDirty = false;
	}

	
	/**
	 * Computes a suitable primary key for a new element. This is simply the next available key, 
	 * always increasing.
	 * @return int		next available key
	 */
	public int getNextPk() {
		// Once a key has been cached, the counter simply advances. Otherwise it starts one above
		// the largest known key, e.g. keys {3, 7} with highestHistPk 5 give 8. With no keys and
		// highestHistPk -1 it gives 0.
		if (highestPk >= 0) {
			return ++highestPk; 
		}
		else {
			highestPk = getHighestPk() + 1;
			return highestPk;
		}
	}
	/**
	 * Returns the highest known primary key of the active and deleted elements, at least highestHistPk.
	 * @return int		highest (=largest) known key
	 */
	public int getHighestPk() {
		// With both maps empty, highestHistPk alone decides, and it also overwrites the cached
		// highestPk.
		if (activeMap.isEmpty() && deletedMap.isEmpty()) {
			highestPk = highestHistPk;
			return highestHistPk;
		}		
		else {
			// Deleted keys count too, so a new key never collides with an element that might be
			// undeleted. Example: active {2, 9}, deleted {4}, highestHistPk 12 gives 12.
			Set<Integer> keySet = new HashSet<Integer>();
			keySet.addAll(activeMap.keySet());
			keySet.addAll(deletedMap.keySet());
			Integer[] keyArray = keySet.toArray(new Integer[keySet.size()]);
			Arrays.sort(keyArray);
			highestPk = Math.max(keyArray[keyArray.length-1], highestHistPk);
			return highestPk;
		}
	}	
	/**
	 * Tests whether the given primary key is present in one of the maps (and thus unusable for
	 * other entities).
	 * @param pk		requested primary key
	 * @return boolean	true if the key is in the active or in the deleted map
	 */
	public synchronized boolean pkIsInUse(int pk) {
		// Keys held by deleted elements also count as in use.
		if (activeMap.containsKey(pk) || deletedMap.containsKey(pk)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Creates an new element of this type.
	 * @return new element and saves it in the active map
	 */
	public synchronized TypedElement newElement() {
		// refresh highestPk from the currently known keys
		getHighestPk();
		// -1 makes updateElement draw a fresh key. Listeners are notified only after the element
		// is in the active map, and before the manager is marked dirty.
		TypedElement te = updateElement(-1);
		ElementCreatedEvent e = new ElementCreatedEvent(te);
		Notifier.notify(e);
		this.markDirty();
		return te;
	}
	/**
	 * Creates an element with the given primary key and registers it in the active map.
	 * @param pk			primary key of the element
	 * @return TypedElement	the registered element
	 */
	public TypedElement loadElement(int pk) {
		// The key is not checked, so an existing active entry with this pk is replaced. The cached
		// highestPk is not updated, no event is sent and the dirty state is unchanged.
		TypedElement te = new TypedElement(this);
		te.pk=pk;
		synchronized (activeMap) {
			activeMap.put(pk, te);
		}
		return te;
	}

	/**
	 * <p>Creates a new element with the given primary key and puts it in the active map.</p>
	 * <p>-1 will create a new unused pk. If the pk is already in use, the element holding it
	 * is moved to a new pk first.</p>
	 * @param pk			-1 or positive primary key
	 * @return TypedElement
	 */
	public synchronized TypedElement updateElement(int pk) {
		TypedElement te = null;
		synchronized (activeMap) {
			// Only -1 requests a generated key; any other value, including other negatives, is
			// used as given.
			if (pk==-1) {
				pk=getNextPk();
			}
			else {
				// The current holder of pk gets a fresh key and stays in whichever map held it, so
				// the requested pk becomes free for the new element.
				if (pkIsInUse(pk)) {
					// move the element with this pk to new pk
					moveElement(pk, getNextPk());
				}
			}
			te = new TypedElement(this);
			te.pk=pk;
			activeMap.put(pk,te);		
		}
		return te;
	}
	/**
	 * Moves an element from a primary key to another within the map that contains it.
	 * @param fromPk			primary key to move from
	 * @param toPk				primary key to move to
	 */
	private void moveElement(int fromPk, int toPk) {
		// The element's pk field is changed together with its map key, so both agree. If neither
		// map holds fromPk, nothing happens.
		if (activeMap.containsKey(fromPk)) {
			TypedElement teToMove = activeMap.get(fromPk);
			teToMove.pk = toPk;
			activeMap.remove(fromPk);
			activeMap.put(toPk,teToMove);
		}
		else if (deletedMap.containsKey(fromPk)) {
			TypedElement teToMove = deletedMap.get(fromPk);
			teToMove.pk = toPk;
			deletedMap.remove(fromPk);
			deletedMap.put(toPk,teToMove);			
		}
	}

	
	/**
	 * Deletes an element <strong>logically</strong>.
	 * The related object is stored in the deleted map.
	 * @param te				element to be deleted (and put in the deleted map)
	 */
	public void deleteElement(TypedElement te) {
		if (te==null) {
			return;
		}
		// Skips elements that are already deleted, and every element while toBeDeleted is set, so
		// no second ElementDeletedEvent is sent.
		if (!isDeleted(te)) {
			synchronized (activeMap) {
				deletedMap.put(te.pk, te);
				activeMap.remove(te.pk);
			}
			ElementDeletedEvent e = new ElementDeletedEvent(te);
			Notifier.notify(e);
		}
	}	

	/**
	 * Deletes an element logically specified by its primary key. 
	 * @param pk				primary key of an existing element
	 * @return TypedElement
	 */
	public TypedElement deleteElement(int pk) {
		// getElement yields null when the type is toBeDeleted or the key is absent; then nothing
		// changes. This overload sends no ElementDeletedEvent.
		TypedElement te=getElement(pk);
		if (te!=null) {
			synchronized (activeMap) {
				deletedMap.put(te.pk, te);
				activeMap.remove(te.pk);				
			}
		}
		return te;
	}

	/**
	 * Moves an element from the deleted map back into the active map.
	 * @param te		element to undelete
	 */
	public void unDeleteElement(TypedElement te) {
		synchronized (activeMap) {
			// Puts the element back unconditionally, keyed by its own pk, even if it was not in
			// the deleted map.
			activeMap.put(te.pk,te);
			deletedMap.remove(te.pk);			
		}
	}
	
	/**
	 * Erases an element from the active map.
	 * @param te	element to erase
	 */
	public void eraseElement(TypedElement te) {
		if (te==null) {
			return;
		}
		synchronized (activeMap) {
			// Only the active map is touched; an element held in the deleted map stays there.
			activeMap.remove(te.pk);			
		}
	}
	
	/**
	 * Tests whether an element is not in the active map or the whole type is to be deleted.
	 * @param te		element to be tested
	 * @return boolean		true, if deleted
	 */
	public boolean isDeleted(TypedElement te) {
		// Looks up by pk, so the element counts as active when any active entry has its key. While
		// toBeDeleted is set, everything counts as deleted.
		if (!toBeDeleted && activeMap.containsKey(te.pk)) {
			return false;
		}
		return true;
	}
	

	/**
	 * Getter for all active elements of this type, sorted.
	 * @return	array of elements
	 */
	public TypedElement[] getElements() {
		// Returns an empty array, never null, so callers can iterate directly.
		if (toBeDeleted) {
			return new TypedElement[] {};
		}
		TypedElement[] array = null;
		synchronized (activeMap) {
			// The snapshot is taken under the lock; sorting happens outside it and relies on
			// TypedElement's natural ordering.
			array = activeMap.values().toArray(new TypedElement[activeMap.size()]);
		}
		Arrays.sort(array);
		return array;
	}
	/**
	 * Retrieves an existing element specified by its primary key. 
	 * @param pk			primary key of an existing element
	 * @return				the active element, or null if not present or the type is to be deleted
	 */
	public TypedElement getElement(int pk) {
		synchronized (activeMap) {
			return toBeDeleted ? null : activeMap.get(pk);
		}
	}
	/**
	 * Retrieves an active or deleted element by its primary key. 
	 * @param pk			primary key of an existing element
	 * @return				the active element, else the deleted one, or null
	 */
	public TypedElement getActiveOrDeletedElement(int pk) {
		synchronized (activeMap) {
			// Unlike getElement, this ignores toBeDeleted.
			TypedElement te = activeMap.get(pk);
			if (te==null) {
				te = deletedMap.get(pk);
			}
			return te;
		}
	}
	
	/**
	 * Counts the elements "actively" known (and not marked deleted).
	 * @return		a non-negative integer
	 */
	public int getElementCount() {
		return activeMap.size();
	}
	
	/**
	 * Collects the other elements whose value of the given property equals the given value.
	 * @param te			the element to be excluded from the comparison
	 * @param pd			the property to compare
	 * @param ref			the value to compare with
	 * @return List<TypedElement>
	 */
	public List<TypedElement> checkUnique(TypedElement te, PropertyDefinition pd, Object ref) {
		List<TypedElement> same = new ArrayList<>();
		// Only active elements are compared, so a toBeDeleted type yields an empty list. The
		// excluded element is matched by identity.
		for (TypedElement cand : getElements()) {
			if (cand != te) {
				if (cand.getProperty(pd).equals(ref)) {
					same.add(cand);
				}
			}
		}
		return same;
	}

	/**
	 * Method that clears all data from the elements managed here.
	 */
	public void clearAll() {
		// finalDirty, highestPk and highestHistPk keep their values, so getNextPk keeps counting
		// from the cached key.
		activeMap.clear();
		deletedMap.clear();
		deletedMap = new HashMap<>();
		dirty = false;
		toBeDeleted = false;
	}

	/**
	 * This method gets all known elements: a union of the
	 * active and deleted maps.
	 * @return				all active and deleted elements
	 */
	public Set<TypedElement> getAllElements() {
		// An element present in both maps appears once; the order is unspecified.
		Set<TypedElement> values = new HashSet<TypedElement>();
		values.addAll(activeMap.values());
		values.addAll(deletedMap.values());
		return values;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuilder("TypeManager for ").append(td).toString();
	}
}
