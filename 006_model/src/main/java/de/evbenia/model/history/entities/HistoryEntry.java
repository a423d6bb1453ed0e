package de.evbenia.model.history.entities;

import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * The value of a property with history, as the slot of an element keeps it: the value with the
 * time it was set, and the former value (itself a history entry) if the full history is kept.
 * The wrapped value is null when a conversion to a new property type failed.
 */
public class HistoryEntry implements IFieldEntry, IEntryWrapper {

	private IFieldEntry entry;
	public final long time = System.currentTimeMillis();
	public final HistoryEntry previous;

	public HistoryEntry(IFieldEntry entry, HistoryEntry previous) {
		this.entry = entry;
		this.previous = previous;
	}

	@Override
	public IFieldEntry getEntry() {
		return entry;
	}

	/**
	 * Replaces the value, e.g. converted to a new property type.
	 */
	public void setEntry(IFieldEntry entry) {
		this.entry = entry;
	}

	@Override
	public Object getValue() {
		return entry != null ? entry.getValue() : null;
	}

	@Override
	public TypeDefinition getType() {
		return entry != null ? entry.getType() : null;
	}

	@Override
	public boolean isDefault() {
		return entry == null || entry.isDefault();
	}

	@Override
	public String getStringValue() {
		return entry != null ? entry.getStringValue() : "";
	}

	@Override
	public Number getNumberValue() {
		return entry != null ? entry.getNumberValue() : null;
	}

	@Override
	public boolean getBooleanValue() {
		return entry != null && entry.getBooleanValue();
	}
}
