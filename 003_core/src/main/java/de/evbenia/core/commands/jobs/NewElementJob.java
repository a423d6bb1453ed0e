package de.evbenia.core.commands.jobs;

import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;

/**
 * The creation of an element that was a "new" placeholder: undo marks it deleted, redo revives it.
 */
public class NewElementJob extends Transaction {

	public IManaged element;

	@Override
	public II18nMsg getMsg() {
		return new I18NWrapper("element created");
	}

	@Override
	public void undo() {
		element.setDeleted(true);
	}

	@Override
	public void redo() {
		element.setDeleted(false);
	}

	@Override
	public Object getDirtyElement() {
		return element;
	}

}
