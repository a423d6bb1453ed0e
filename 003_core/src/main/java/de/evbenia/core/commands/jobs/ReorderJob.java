package de.evbenia.core.commands.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Moves dropped elements next to the target element of a {@link ReorderContext}, within its list
 * or from their own lists into it. Afterwards the context's elements are the moved ones.
 */
public class ReorderJob extends Transaction {

	/**
	 * Enabled for a context on a real element (neither missing nor a "new" placeholder).
	 */
	public static final CommandType COMMAND = new CommandType(ReorderJob.class) {
		@Override
		public void initializeContext(JobContext ctx) {
			super.initializeContext(ctx);
			Object target = ctx.getPrimaryElement();
			if (target == null || (target instanceof IManaged && ((IManaged) target).isNew()))
				ctx.setEnabled(false);
		}
	};

	/**
	 * A dropped element together with the parent and the list it comes from.
	 */
	public static class ItemWrapper {
		public Object element;
		public Object parent;
		public List<?> list;

		public ItemWrapper(Object element, Object parent, List<?> list) {
			this.element = element;
			this.parent = parent;
			this.list = list;
		}
	}

	/**
	 * The target element (null: the end of the list), the dropped elements (plain ones come from
	 * the list itself), the new owner and the list to drop into.
	 */
	public static class ReorderContext extends JobContext {
		public List<Object> dropped;
		public Object owner;
		public List<?> list;

		public ReorderContext(Object target) {
			super(target);
		}
	}

	private final List<List<Object>> lists = new ArrayList<>();
	private final List<List<Object>> before = new ArrayList<>();
	private final List<List<Object>> after = new ArrayList<>();

	@Override
	@SuppressWarnings("unchecked")
	public void execute(JobContext jobContext) {
		if (!(jobContext instanceof ReorderContext))
			return;
		ReorderContext ctx = (ReorderContext) jobContext;
		List<Object> target = (List<Object>) ctx.list;
		Object ref = ctx.getPrimaryElement();
		List<Object> moved = new ArrayList<>();
		keep(target);
		for (Object o : ctx.dropped) {
			Object e = (o instanceof ItemWrapper) ? ((ItemWrapper) o).element : o;
			List<Object> source = (o instanceof ItemWrapper) ? (List<Object>) ((ItemWrapper) o).list : target;
			if (e != ref) {
				keep(source);
				source.remove(e);
				moved.add(e);
			}
		}
		if (moved.isEmpty())
			return;
		// A drop onto an element further down in the same list takes its place after it.
		int oldIndex = before.get(0).indexOf(moved.get(0));
		int refIndex = target.indexOf(ref);
		if (refIndex < 0)
			refIndex = target.size();
		else if (oldIndex >= 0 && oldIndex <= before.get(0).indexOf(ref))
			refIndex++;
		target.addAll(refIndex, moved);
		for (List<Object> list : lists)
			after.add(new ArrayList<>(list));
		ctx.getElements().clear();
		ctx.getElements().addAll(moved);
		registerUndo(ctx);
	}

	private void keep(List<Object> list) {
		for (List<Object> l : lists)
			if (l == list)
				return;
		lists.add(list);
		before.add(new ArrayList<>(list));
	}

	@Override
	public II18nMsg getMsg() {
		return new I18NWrapper("elements moved");
	}

	@Override
	public void undo() {
		restore(before);
	}

	@Override
	public void redo() {
		restore(after);
	}

	private void restore(List<List<Object>> content) {
		for (int i = 0; i < lists.size(); i++) {
			List<Object> list = lists.get(i);
			if (list instanceof ObservableList)
				((ObservableList<Object>) list).setAll(content.get(i));
			else {
				list.clear();
				list.addAll(content.get(i));
			}
		}
	}

}
