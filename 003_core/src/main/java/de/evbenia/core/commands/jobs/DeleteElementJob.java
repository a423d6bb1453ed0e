package de.evbenia.core.commands.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks the managed elements of the context deleted. It is recorded on the undo manager of the
 * context's element manager; without one the caller records the returned job itself.
 */
public class DeleteElementJob extends Transaction {

	public static final CommandType COMMAND = new CommandType(DeleteElementJob.class);

	public final List<IManaged> elements = new ArrayList<>();

	@Override
	public void execute(JobContext ctx) {
		for (Object o : ctx.getElements())
			if (o instanceof IManaged && !((IManaged) o).isDeleted() && !((IManaged) o).isNew()) {
				((IManaged) o).setDeleted(true);
				elements.add((IManaged) o);
			}
		if (!elements.isEmpty())
			registerUndo(ctx);
	}

	@Override
	public II18nMsg getMsg() {
		return new I18NWrapper("elements deleted");
	}

	@Override
	public void undo() {
		for (IManaged e : elements)
			e.setDeleted(false);
	}

	@Override
	public void redo() {
		for (IManaged e : elements)
			e.setDeleted(true);
	}

	@Override
	public Object getDirtyElement() {
		return elements;
	}

}
