package de.evbenia.model.metamodel.entities;

import de.evbenia.core.undo.IChangeItem;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The user types of a repository; the base types come from {@link BaseTypeFactory}. Saved as a
 * whole (see MetaModelSaver).
 */
public class MetaModel implements IChangeItem {

	/**
	 * The user types in the order the user arranged them.
	 */
	public final List<TypeDefinition> types = new ArrayList<>();

	/**
	 * A type added again stays once: the data merger adds a new type at once, and implementing the
	 * editor's changes adds it a second time.
	 */
	public void addType(TypeDefinition td) {
		if (!types.contains(td))
			types.add(td);
	}

	/**
	 * @return The user type of the name, else the base type of the name, else null.
	 */
	public TypeDefinition getType(String name) {
		TypeDefinition td = getUserType(name);
		return td != null ? td : BaseTypeFactory.getBaseType(name);
	}

	public TypeDefinition getUserType(String name) {
		for (TypeDefinition td : types) {
			if (Objects.equals(td.getName(), name)) {
				return td;
			}
		}
		return null;
	}

	public TypeDefinition getUserType(int id) {
		for (TypeDefinition td : types) {
			if (td.id == id) {
				return td;
			}
		}
		return null;
	}

	public boolean hasUserTypes() {
		return !types.isEmpty();
	}

	/**
	 * Puts the type before the target, at the end if the target is no user type (e.g. null).
	 */
	public void moveType(TypeDefinition td, TypeDefinition target) {
		types.remove(td);
		int index = types.indexOf(target);
		types.add(index >= 0 ? index : types.size(), td);
	}

	public void removeUserType(TypeDefinition td) {
		types.remove(td);
	}
}
