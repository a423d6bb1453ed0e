package de.evbenia.model.metamodel.history;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * One change of the meta model for the history, handed to the repository with the next save
 * (see MetaModelManager.saveChanges).
 */
public class MMHistoryDataRecord {

	public final MMChangeEventKey key;
	/**
	 * The changed type, null for property changes.
	 */
	public final TypeDefinition td;
	/**
	 * The changed property, null for type changes.
	 */
	public final PropertyDefinition pd;
	/**
	 * The second property of a relation, may be null.
	 */
	public final PropertyDefinition pd2;
	/**
	 * Texts describing the change, e.g. the new name.
	 */
	public final String[] params;
	/**
	 * A number describing the change, e.g. the index of a new base type or a relation state.
	 */
	public final int value;

	private MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td, PropertyDefinition pd, PropertyDefinition pd2,
			String[] params, int value) {
		this.key = key;
		this.td = td;
		this.pd = pd;
		this.pd2 = pd2;
		this.params = params;
		this.value = value;
	}

	public MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td, String[] params) {
		this(key, td, null, null, params, 0);
	}

	public MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td, int value) {
		this(key, td, null, null, new String[0], value);
	}

	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd, String[] params) {
		this(key, null, pd, null, params, 0);
	}

	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd, PropertyDefinition pd2, String[] params) {
		this(key, null, pd, pd2, params, 0);
	}

	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd, int value) {
		this(key, null, pd, null, new String[0], value);
	}
}
