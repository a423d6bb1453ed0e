package de.evbenia.tableview.ui.table;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.find.IFindController;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.events.ElementDeletedEvent;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.control.TableStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;

/**
 * The lines of a table view: a hidden root whose children are the lines of the root rule, each
 * line with the lines of the next rule in the chain of line rules, and the "new" line at the end. The
 * cells are computed in the background by a {@link TreeCellCreator}.
 */
public class TreeStructure {

	public final TableConfigController config;
	public final Connector connector = new Connector();
	public final TableStatistics statistics = new TableStatistics();
	public final Sorter sorter = new Sorter();
	public final FindController findController = new FindController();
	/** The cell a search found, to be focused by the view. */
	public final ObjectProperty<FoundCell> foundCell = new SimpleObjectProperty<>();
	/** Fires when the cells have been refreshed. */
	public final ChangeTrigger<Void> refreshState = new ChangeTrigger<>();

	/** The context of the lines of the root rule. */
	public final EvaluationContext rootContext;

	private final TreeLine root = new TreeLine(null);
	private final TreeCellCreator cellCreator;
	private LineElement newLine;
	private volatile boolean refreshing, cellUpdating, disposed;

	private final ChangeTrigger.Listener<LineFacade> lineRuleListener = t -> adaptParameters();

	public TreeStructure(TableConfigController config) {
		this.config = config;
		rootContext = new EvaluationContext(null, config.ctx);
		cellCreator = new TreeCellCreator(this);
		config.lineRuleChanged.addListener(lineRuleListener);
		// lines of a deleted element disappear
		Notifier.addListener(this, e -> {
			if (e.getData() instanceof ElementDeletedEvent)
				removeLines(((ElementDeletedEvent) e.getData()).element);
		});
		root.addEventHandler(TreeItem.<LineElement>branchExpandedEvent(), e -> updateStatistics());
		root.addEventHandler(TreeItem.<LineElement>branchCollapsedEvent(), e -> updateStatistics());
	}

	public TreeItem<LineElement> getRoot() {
		return root;
	}

	public LineElement getNewLine() {
		return newLine;
	}

	/**
	 * Evaluates the line rules and replaces the lines; their cells are computed in the background.
	 */
	public void createStructure() {
		List<LineFacade> rules = config.lineRules.getElementsWithoutNew();
		List<TreeItem<LineElement>> all = new ArrayList<>();
		List<TreeItem<LineElement>> lines = new ArrayList<>();
		synchronized (this) {
			refreshing = true;
		}
		try {
			if (!rules.isEmpty()) {
				lines.addAll(createLines(null, 0, rules, all));
				newLine = new LineElement(null, null, rules.get(0));
				newLine.ctx = new EvaluationContext(rootContext, config.ctx);
				TreeLine line = new TreeLine(newLine);
				lines.add(line);
				all.add(line);
			} else
				newLine = null;
		} finally {
			synchronized (this) {
				refreshing = false;
				notifyAll();
			}
		}
		FXRunner.runUIorLater(() -> {
			root.getChildren().setAll(lines);
			statistics.setTotalLines(all.size() - (newLine != null ? 1 : 0));
			updateStatistics();
		});
		cellCreator.queueRefreshCells(all);
	}

	/**
	 * The lines of a rule below a parent line (null for the root rule), each with the lines of the
	 * next rule, which is based on its type. An element already shown by an upper line gets no line
	 * again.
	 */
	private List<TreeItem<LineElement>> createLines(LineElement parent, int index, List<LineFacade> rules,
			List<TreeItem<LineElement>> all) {
		List<TreeItem<LineElement>> lines = new ArrayList<>();
		LineFacade rule = index < rules.size() ? rules.get(index) : null;
		if (rule == null || rule.dontShow())
			return lines;
		EvaluationContext parentCtx = parent != null ? parent.ctx : rootContext;
		List<IElement> result;
		try {
			result = Evaluator.evaluateElement(parent != null ? parent.getData() : null, rule.getParsedRule().getCorrectPath(), parentCtx);
		} catch (EvaluationException e) {
			return lines;
		}
		next: for (IElement e : result) {
			EvaluationResultSegment segment = EvaluationResultSegment.segmentOf(e);
			TypedElement te = segment != null ? segment.getTypedElement() : null;
			if (te == null)
				continue;
			for (LineElement upper = parent; upper != null; upper = upper.parent)
				if (EvaluationResultSegment.typedElementOf(upper.getData()) == te)
					continue next;
			EvaluationContext ctx = new EvaluationContext(parentCtx, config.ctx);
			ctx.element = segment;
			segment.lineContext = ctx;
			TreeLine line = new TreeLine(new LineElement(parent, segment, rule));
			all.add(line);
			line.getChildren().addAll(createLines(line.getValue(), index + 1, rules, all));
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Rebuilds the lines, e.g. after the configuration changed.
	 */
	public void adaptParameters() {
		if (!disposed)
			createStructure();
	}

	/**
	 * Computes all cells of a line again, e.g. after its element was edited.
	 */
	public void refreshLine(TreeItem<LineElement> line) {
		cellCreator.refreshCells(line);
	}

	private void removeLines(TypedElement te) {
		FXRunner.runUIorLater(() -> {
			List<TreeItem<LineElement>> gone = new ArrayList<>();
			TreeLineIterator it = new TreeLineIterator(root);
			it.next();
			while (it.hasNext()) {
				TreeItem<LineElement> line = it.next();
				if (line.getValue() != newLine && EvaluationResultSegment.typedElementOf(line.getValue().getData()) == te)
					gone.add(line);
			}
			for (TreeItem<LineElement> line : gone)
				line.getParent().getChildren().remove(line);
			if (!gone.isEmpty()) {
				statistics.setTotalLines(countLines(root) - (newLine != null ? 1 : 0));
				updateStatistics();
			}
		});
	}

	private static int countLines(TreeItem<LineElement> item) {
		int count = 0;
		for (TreeItem<LineElement> child : item.getChildren())
			count += 1 + countLines(child);
		return count;
	}

	private void updateStatistics() {
		int[] row = { -1 };
		countRows(root, null, row);
		statistics.setVisibleLines(row[0] + 1 - (newLine != null ? 1 : 0));
	}

	/**
	 * Counts the shown rows (the root hidden) up to the target.
	 *
	 * @return true if the target was reached; row then holds its index
	 */
	private static boolean countRows(TreeItem<LineElement> item, TreeItem<LineElement> target, int[] row) {
		for (TreeItem<LineElement> child : item.getChildren()) {
			row[0]++;
			if (child == target || child.isExpanded() && countRows(child, target, row))
				return true;
		}
		return false;
	}

	public void expandParents(TreeLine line) {
		for (TreeItem<LineElement> parent = line.getParent(); parent != null; parent = parent.getParent())
			parent.setExpanded(true);
	}

	public List<TreeItem<LineElement>> findLinesOfType(TypeDefinition td) {
		List<TreeItem<LineElement>> lines = new ArrayList<>();
		TreeLineIterator it = new TreeLineIterator(root);
		it.next();
		while (it.hasNext()) {
			TreeItem<LineElement> line = it.next();
			if (line.getValue().isOfType(td))
				lines.add(line);
		}
		return lines;
	}

	public void setCellUpdating(boolean updating) {
		cellUpdating = updating;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
		cellCreator.dispose();
		config.lineRuleChanged.removeListener(lineRuleListener);
		Notifier.removeListener(this);
	}

	/**
	 * Connects the lines and cells with the model.
	 */
	public class Connector {

		/** The cells whose content has been computed. */
		private final Set<CellElement> computed = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

		/**
		 * @return the undo manager of the edits of the model's data
		 */
		public UndoManager getUndoManager() {
			return (UndoManager) config.ctx.env.getComponent("HistoryManager");
		}

		/**
		 * @return true if the line shows the element
		 */
		public boolean isLineElement(LineElement line, Object element) {
			EvaluationResultSegment segment = line != null ? line.getData() : null;
			return segment != null && (segment == element || segment.getElement() == element);
		}

		/**
		 * @return false for a cell created by the table after its line was refreshed
		 */
		public boolean isComputed(CellElement cell) {
			return computed.contains(cell);
		}

		/**
		 * Evaluates the column's rule for the line and shows the result in the cell (on the FX
		 * thread); an evaluation error is shown as message.
		 */
		public void updateCellContent(LineElement line, CellElement cell) {
			if (cell == null)
				return;
			computed.add(cell);
			ColumnFacade column = cell.column;
			EvaluationResultSegment base = line.getData();
			if (base == null || column.getRuleManager().isEmpty() || column.getParsedRule().hasErrors()) {
				FXRunner.runUIorLater(() -> cell.setElements(null));
				return;
			}
			try {
				List<IElement> result = Evaluator.evaluateElement(base, column.getParsedRule().getCorrectPath(), line.ctx);
				FXRunner.runUIorLater(() -> cell.setElements(result));
			} catch (EvaluationException e) {
				FXRunner.runUIorLater(() -> cell.setMsg(e.getProblems().key));
			}
		}
	}

	/**
	 * Sorts the lines of each level by the table's sort order; the new line stays last.
	 */
	public class Sorter {

		public void setSortPolicy(TreeTableView<LineElement> table) {
			table.setSortPolicy(t -> {
				Comparator<TreeItem<LineElement>> c = t.getComparator();
				if (c != null)
					sort(root, (a, b) -> a.getValue() == newLine ? 1 : b.getValue() == newLine ? -1 : c.compare(a, b));
				return true;
			});
		}

		private void sort(TreeItem<LineElement> item, Comparator<TreeItem<LineElement>> c) {
			FXCollections.sort(item.getChildren(), c);
			for (TreeItem<LineElement> child : item.getChildren())
				sort(child, c);
		}
	}

	/**
	 * Knows the focused cell of the table, where a search starts.
	 */
	public static class FindController implements IFindController {

		public TreeTablePosition<LineElement, CellElement> focusCell;
		public CellElement focusElement;

		public void setFocusCell(TreeTablePosition<LineElement, CellElement> pos, CellElement cell) {
			focusCell = pos;
			focusElement = cell;
		}
	}

	/**
	 * A cell found by a search: its line or row, and its column.
	 */
	public static class FoundCell {

		public TreeLine line;
		public int rowIndex;
		public int colIndex;

		/**
		 * @return the row of the line in the shown tree, or -1 if it is not shown
		 */
		public int getIndex() {
			TreeItem<LineElement> top = line;
			while (top.getParent() != null)
				top = top.getParent();
			int[] row = { -1 };
			return countRows(top, line, row) ? row[0] : -1;
		}
	}
}
