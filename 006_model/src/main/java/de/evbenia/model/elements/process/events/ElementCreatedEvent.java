package de.evbenia.model.elements.process.events;

import de.evbenia.core.commands.Transaction;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.TypeManager;

/**
 * Sent through the Notifier when an element was created. As a transaction it takes the creation
 * back: undo deletes the element (logically), redo restores it.
 */
public class ElementCreatedEvent extends Transaction {

	public final TypedElement element;

	public ElementCreatedEvent(TypedElement te) {
		this.element = te;
	}

	@Override
	public void undo() {
		TypeManager tm = element.getTypeManager();
		// by key: no event, as taking a change back is no new change
		tm.deleteElement(element.pk);
		tm.markDirty();
	}

	@Override
	public void redo() {
		TypeManager tm = element.getTypeManager();
		tm.unDeleteElement(element);
		tm.markDirty();
	}
}
