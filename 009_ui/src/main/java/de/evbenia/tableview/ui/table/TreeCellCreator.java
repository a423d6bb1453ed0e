/*
 * Builds and refreshes the cells of a JavaFX tree table's lines, either on the calling thread or
 * through a shared queue drained by up to five background worker threads. Callers hand lines to
 * queueRefreshCells, which appends them to the ordered list fifo and the membership set fifoSet
 * under the tree's monitor. Workers take entries by advancing index, and refresh a line only if
 * they can still remove it from fifoSet, so a line already refreshed directly is skipped. Column
 * configuration changes arrive through a listener added in the constructor and removed by dispose.
 * The last worker to exit clears the queue and resets the tree's cell-updating flag.
 */
package de.evbenia.tableview.ui.table;

import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javafx.scene.control.TreeItem;

public class TreeCellCreator {
	public static final boolean CELL_PEFORMANCE_TEST = false;
	private static final boolean CELL_PEFORMANCE_DETAIL = false;

	// Attributes & Constructor
	private final TreeStructure tree;

	// Refresh-Containers
	private Set<Runnable> tasks = new HashSet<>();
	Iterator<TreeLine> it;

	public TreeCellCreator(TreeStructure tree) {
		this.tree = tree;
		hookListeners();
	}

	// Column refresh when configuration changes
	private ChangeTrigger.Listener<ColumnFacade> columnRefresher = (t) -> {
		// The pending variable set is taken and reset on the facade before refreshing, so each
		// batch of changed variables is consumed once; null clears no cached values.
		ColumnFacade column = t.getData();
		Set<VariableDefinition> varsToUpdate = column.varsToUpdate;
		column.varsToUpdate = null;
		refreshColumn(column.getTd(), column.getHl(), varsToUpdate);
	};

	private void hookListeners() {
		tree.config.columnContentChanged.addListener(columnRefresher);
	}

	public void dispose() {
		tree.config.columnContentChanged.removeListener(columnRefresher);
	}

	/**
	 * Runs only when the configuration holds a non-empty map from types to child-element columns.
	 */
	public void refreshChildFunctions() {
		MapOfSets<TypeDefinition, HeadlineFacade> map = tree.config.childElementsColumns;
		if (map != null && !map.isEmpty())
			refreshCells(map);
	}

	/**
	 * Walks every line below the root and queues those whose type has columns in the map, skipping
	 * lines already pending in the queue.
	 */
	public void refreshCells(MapOfSets<TypeDefinition, HeadlineFacade> map) {
		long time = System.currentTimeMillis();
		List<TreeItem<LineElement>> lines = new ArrayList<>();
		TreeLineIterator it = new TreeLineIterator(tree.getRoot());
		it.next(); // Skip dummy root node
		while (it.hasNext()) {
			TreeLine line = (TreeLine) it.next();
			// The field is read once because a finishing worker may set it to null; the snapshot
			// is what gets locked and checked.
			Set<TreeItem<LineElement>> queued = fifoSet;
			if (prepareColumnsToRefresh(line, map)) {
				boolean pending = false;
				if (queued != null) {
					synchronized (queued) {
						pending = queued.contains(line);
					}
				}
				if (!pending) {
					lines.add(line);
				}
			}
		}
		queueRefreshCells(lines);
		if (CELL_PEFORMANCE_TEST) {
			System.out.println("Cells Initialized in " + (System.currentTimeMillis() - time));
		}
	}

	/**
	 * Removing the line from the pending set first makes any worker that later reaches its queue
	 * entry skip it, since it is refreshed here on the calling thread.
	 */
	public void refreshCells(TreeItem<LineElement> line) {
		Set<TreeItem<LineElement>> queued = fifoSet;
		if (queued != null) {
			synchronized (queued) {
				queued.remove(line);
			}
		}
		doRefreshCells(line);
	}

	/**
	 * Queues the given lines, then recurses into their children; if a child list changes during
	 * the walk, the whole pass restarts, and lines queued twice are refreshed once because only
	 * one removal from fifoSet succeeds.
	 */
	public void refreshAllCells(List<TreeItem<LineElement>> lines) {
		if (lines.isEmpty())
			return;

		while (true) {
			try {
				queueRefreshCells(lines);
				for (TreeItem<LineElement> line : lines) {
					refreshAllCells(line.getChildren());
				}
				break;
			} catch (ConcurrentModificationException | NoSuchElementException e) {
				// Retry method in case of interfering throws
			}
		}
	}

	/**
	 * Clears the given cached variable values of each line of the type before updating that
	 * column's cell; stops early, without signalling refreshState, if the tree is disposed.
	 */
	public void refreshColumn(TypeDefinition type, HeadlineFacade column,
			Set<VariableDefinition> varsToUpdate) {
		long time = System.currentTimeMillis();
		List<TreeItem<LineElement>> affectedLines = tree.findLinesOfType(type);
		for (TreeItem<LineElement> line : affectedLines) {
			if (tree.isDisposed())
				return;

			LineElement lineElement = line.getValue();
			if (varsToUpdate != null)
				lineElement.ctx.clearVariableValues(varsToUpdate);
			tree.connector.updateCellContent(lineElement, lineElement.getCell(column));
		}
		tree.refreshState.changed();
		if (CELL_PEFORMANCE_TEST) {
			System.out.println("Column for TD initialized in " + (System.currentTimeMillis() - time));
		}
	}

	// Iterative refresh
	private int counter = 0;
	private int index = 0;
	private List<TreeItem<LineElement>> fifo;
	private Set<TreeItem<LineElement>> fifoSet;
	private long start;

	/**
	 * A null fifo means no worker is active, so a fresh queue starting at index 0 is created. With
	 * no workers one is started; otherwise notifyAll wakes workers waiting for more lines.
	 */
	public void queueRefreshCells(List<TreeItem<LineElement>> lines) {
		if (lines.isEmpty())
			return;

		tree.setCellUpdating(true);
		synchronized (tree) {
			if (fifo == null) {
				// No refresh task is running, start with an empty queue
				fifo = new ArrayList<>();
				fifoSet = new HashSet<>();
				index = 0;
			}
			synchronized (fifoSet) {
				fifoSet.addAll(lines);
				fifo.addAll(lines);
			}
			if (tasks.isEmpty()) {
				counter = 0;
				checkStartingNewTask();
			} else
				tree.notifyAll();

			if (tasks.isEmpty())
				tree.setCellUpdating(false);
		}
	}

	private void checkStartingNewTask() {
		// Worker n+1 starts only when pending lines exceed 1000*n*n: with no worker any pending
		// line starts one, then more than 1000, 4000, 9000 and 16000 lines are needed, and a sixth
		// is never started. Each worker calls this on every loop pass, so workers are added as the
		// queue grows.
		if (fifoSet.size() > 1000 * tasks.size() * tasks.size() && tasks.size() < 5) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					start = System.currentTimeMillis();
					long avg = 0, time = 0;
					try {
						while (true) {
							TreeItem<LineElement> line = null;
							synchronized (tree) {
								checkStartingNewTask();
								// With the queue drained while the tree is still refreshing, the
								// worker waits for notifyAll from queueRefreshCells or a newly
								// started worker, then checks again.
								if (index >= fifo.size()) {
									if (tree.isRefreshing()) {
										time = System.currentTimeMillis();
										tree.wait();
									}
									if (index >= fifo.size()) {
										// Only the last remaining worker signals refreshState and
										// discards the shared queue; other workers just
										// deregister.
										if (tasks.size() <= 1) {
											if (CELL_PEFORMANCE_DETAIL) {
												counter += index;
												System.out.println("**" + index + " Cells initialized in "
														+ (System.currentTimeMillis() - start) + " at Thread "
														+ Thread.currentThread() + " Now " + counter
														+ " cells initialized!");
											}
											tree.refreshState.changed();
											tree.setCellUpdating(false);
											fifo = null;
											fifoSet = null;
										}
										tasks.remove(this);
										return;
									}
								}
								// index is shared by all workers and advanced under the tree's
								// lock, so each queue entry is taken by exactly one worker.
								line = fifo.get(index++);
							}

							if (tree.isDisposed())
								return;
							time = System.currentTimeMillis();
							// Whoever removes the line from fifoSet owns its refresh; a false
							// result means it was already refreshed or taken through a duplicate
							// entry.
							synchronized (line) {
								boolean pending;
								synchronized (fifoSet) {
									pending = fifoSet.remove(line);
								}
								if (pending) {
									doRefreshCells(line);
								}
							}
							time = System.currentTimeMillis() - time;
							avg += time;
							if (CELL_PEFORMANCE_DETAIL) {
								if (time > 10)
									System.out.println("Row update clocked " + time);
							}
						}
					} catch (Exception e) {
						// On any exception the worker deregisters, and if it was the last one it
						// also clears the queue and the updating flag.
						e.printStackTrace();
						synchronized (tree) {
							tasks.remove(this);
							if (tasks.isEmpty()) {
								tree.setCellUpdating(false);
								fifo = null;
								fifoSet = null;
							}
						}
					}
				}
			};
			tasks.add(task);
			tree.notifyAll();
			ExecutionEngine.runInNewThread(task);
		}
	}

	/**
	 * The tree's new line always needs a refresh; other lines only when their type has columns in
	 * the map and the element accepts them. A NullPointerException is read as the line being
	 * removed concurrently.
	 */
	private boolean prepareColumnsToRefresh(TreeItem<LineElement> line,
			MapOfSets<TypeDefinition, HeadlineFacade> map) {
		try {
			LineElement element = line.getValue();
			if (element == tree.getNewLine())
				return true;
			TypeDefinition td = element.getTd();
			Set<HeadlineFacade> columns = map.getElements(td);
			if (columns.isEmpty())
				return false;
			return element.registerColumnsToRefresh(columns);
		} catch (NullPointerException e) {// Interfering task removed elements
			return false;
		}
	}

	/**
	 * With no pending columns, a cell is created for every current headline. Otherwise each
	 * pending column is taken out of the set, its cell removed if the headline is gone or updated
	 * if present, and a concurrent change restarts iteration on what remains.
	 */
	public void doRefreshCells(TreeItem<LineElement> line) {
		if (line == null)
			return;
		LineElement element = line.getValue();
		Set<HeadlineFacade> actualColumns = new HashSet<>();
		// A copy, so the membership checks below see one fixed list of headlines.
		List<HeadlineFacade> tableColumns = CollectionsUtil.getArrayListCopy(tree.config.headlines);
		Set<HeadlineFacade> columnsToRefresh = element.getColumnToRefresh();
		if (columnsToRefresh == null || columnsToRefresh.isEmpty()) {
			actualColumns.addAll(tableColumns);
		} else {
			retry: while (true) {
				Iterator<HeadlineFacade> it = columnsToRefresh.iterator();
				while (true) {
					if (!it.hasNext()) {
						actualColumns.addAll(columnsToRefresh);
						break retry;
					}
					HeadlineFacade column = null;
					try {
						column = it.next();
					} catch (ConcurrentModificationException | NoSuchElementException e) {
						break; // Retry all
					}

					if (!tableColumns.contains(column))
						element.removeCell(column);
					else {
						CellElement cell = element.getCell(column);
						if (cell != null)
							tree.connector.updateCellContent(element, cell);
					}
					try {
						it.remove();
					} catch (ConcurrentModificationException | NoSuchElementException e) {
						// Removing by value keeps the already handled column from being processed
						// again after the retry.
						columnsToRefresh.remove(column);
						break; // Retry all
					}
				}
			}
		}
		while (true) {
			try {
				for (HeadlineFacade column : actualColumns)
					createNewCell(line, column);
				break;
			} catch (ConcurrentModificationException | NoSuchElementException e) {
				// Retry method in case of interfering throws
			}
		}
	}

	/**
	 * Creates the element's cell for the column, then fills its content through the connector.
	 */
	public void createNewCell(TreeItem<LineElement> line, HeadlineFacade column) {
		LineElement element = line.getValue();
		CellElement cell = element.createCell(column);
		tree.connector.updateCellContent(element, cell);
	}

}
