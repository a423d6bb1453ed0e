package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.ReorderJob;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;

/**
 * The context of a drop: what was dragged from the source (a list, table, tree or other node, or
 * a dropped text or object) and the target node and element it was dropped on.
 */
public class DropContext extends JobContext implements IReferenceContext {

	/**
	 * Decides whether a drag may start (onDrag) or a drop may happen.
	 */
	@FunctionalInterface
	public interface AllowedPredicate<T> {
		boolean test(T content, boolean onDrag);
	}

	public boolean copy;
	public boolean replace;
	/** The drop comes from the target's own list or table. */
	public boolean sameTable;
	/** The dragged elements; by default the selection of the source. */
	public List<Object> sourceElements;
	public List<Object> targetElements;

	private final Object source;
	private Node target;

	public DropContext(Object source) {
		super(null);
		this.source = source;
	}

	@Override
	public List<Object> getSourceElements() {
		if (sourceElements == null) {
			sourceElements = source instanceof Node ? JobContextProvider.getContext((Node) source).getElements()
					: new ArrayList<>(List.of(source));
		}
		return sourceElements;
	}

	/**
	 * @return the selected rows of a table source, else the source elements.
	 */
	public List<Object> getSourceLineElements() {
		return source instanceof TableView ? new ArrayList<>(((TableView<?>) source).getSelectionModel().getSelectedItems())
				: getSourceElements();
	}

	/**
	 * @param item the element dropped on, or null for the element(s) of the target node itself
	 */
	public void setTargetNode(Node target, Object item) {
		this.target = target;
		targetElements = item != null ? new ArrayList<>(List.of(item)) : JobContextProvider.getContext(target).getElements();
	}

	@Override
	public Object getReferenceElement() {
		return targetElements == null || targetElements.isEmpty() ? null : targetElements.get(0);
	}

	/**
	 * @return the elements dropped into the target, to be selected there.
	 */
	public List<?> getElementsToSelect() {
		return getSourceElements();
	}

	/**
	 * A drop from the target's own list or table moves the dragged lines to the element dropped on
	 * (to the end, if none).
	 * 
	 * @return true if the drop was a reorder
	 */
	@Override
	public boolean reorder() {
		if (!sameTable) {
			return false;
		}
		ReorderJob.ReorderContext ctx = new ReorderJob.ReorderContext(getReferenceElement());
		ctx.dropped = getSourceLineElements();
		ctx.list = target instanceof ListView ? ((ListView<?>) target).getItems() : ((TableView<?>) target).getItems();
		ctx.anchor = target;
		ctx.elementManager = getElementManager();
		ReorderJob.COMMAND.execute(ctx);
		return true;
	}
}
