package de.evbenia.model.metamodel.process;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helps to find a valid path from one type to another.
 * Walks through all paths up to the target property.
 */
public class PathFinder {

	/**
	 * The search state lives in fields and is cleared per call, so one instance must not run two
	 * searches at once.
	 */
	private Set<TypeDefinition> done = new HashSet<>();
	private List<PathCandidate> candidates = new ArrayList<>();

	/**
	 * Walk the bipartite graph of type -> property  -> 
	 * @param startTd The start type.
	 * @param pd The end property.
	 * @return The found (shortest) propdef path,i. e. "Tomato.cooked_by_Side".
	 */
	public String findPath(TypeDefinition startTd, PropertyDefinition pd) {
		if (pd == null || startTd == null) {
			return null;
		}
		done.clear();
		candidates.clear();
		candidates.add(new PathCandidate("", startTd));
		
		while (!candidates.isEmpty()) {
			// Taking from the front makes candidates a FIFO queue, i.e. breadth-first. The first
			// match found therefore has the fewest steps.
			PathCandidate candidate = candidates.remove(0);
			// test all entries of candidate:
			if (done.contains(candidate.type)) {
				continue;
			}
			String path = findPathFrom(candidate, pd);
			// found a result -> back here
			if (path != null) {
				return path;
			}
			// else: loop for new candidates
		}
		// Null when the property cannot be reached from the start type.
		return null;
	}

	/**
	 * Look up a single path.
	 * Return non null when path is found,
	 * as a new path was appended to the candidates otherwise.
	 * @param candidate The candidate to walk through.
	 * @param pd The searched property.
	 * @return The found path or null.
	 */
	private String findPathFrom(PathCandidate candidate, PropertyDefinition pd) {
		// The type is marked before its properties are scanned, so a property pointing back to its
		// own type is not queued.
		done.add(candidate.type);
		// The start candidate has an empty path, so results carry no leading dot: path "a" plus
		// property "b" gives "a.b".
		String prefix = "".equals(candidate.path) ? "" : candidate.path + ".";
		// first search for the property in this type:
		for (PropertyDefinition prop : candidate.type.propDefs) {
			// This compares by identity, so pd must be the very instance held in the type's
			// propDefs.
			if (prop == pd) {
				return prefix + pd.getName();
			} 
			TypeDefinition type = prop.getType();
			// Properties of base type are leaves; only properties of user types lead to further
			// candidates.
			if (!type.isBaseType()) {
				// type may already be visited -> check
				if (!done.contains(type)) {
					// a new candidate:
					candidates.add(new PathCandidate(prefix + prop.getName(), prop.getType()));
				}
			}
		}
		return null;
	}

	class PathCandidate {
		String path;
		TypeDefinition type;
		public PathCandidate(String path, TypeDefinition type) {
			this.path = path;
			this.type = type;
		}
		@Override
		public String toString() {
			return "\"" + path + "\" (" + type.getName() + ")";
		}
	}
}
