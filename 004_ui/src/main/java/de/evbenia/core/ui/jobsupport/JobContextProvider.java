package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.CellJobContext;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.utils.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.TableColumnHeader;

/**
 * Creates the job contexts for nodes: the selection of lists, tables and trees (also when asked
 * for one of their cells), otherwise the element the node stands for ({@link DynamicJobContext}).
 */
public class JobContextProvider {

	private JobContextProvider() {
	}

	/**
	 * @param node the node (may be null) the context is created for; it becomes the anchor
	 * @return a new context, never null
	 */
	public static JobContext getContext(Node node) {
		Control view = getView(node);
		JobContext ctx;
		if (view instanceof TableView<?> table) {
			ctx = TableViewSupport.getContext(table);
		} else if (view instanceof TreeTableView<?> table) {
			ctx = new TreeTableJobContext<>(getValues(table.getSelectionModel().getSelectedItems()));
		} else if (view instanceof ListView<?> list) {
			ctx = new JobContext(new ArrayList<Object>(list.getSelectionModel().getSelectedItems()));
		} else if (view instanceof TreeView<?> tree) {
			ctx = new JobContext(getValues(tree.getSelectionModel().getSelectedItems()));
		} else if (node instanceof TableColumnHeader header) {
			// the heading of a column stands for its column
			ctx = new JobContext(new ArrayList<Object>(List.of(header.getTableColumn())));
			ctx.anchor = node;
			return ctx;
		} else {
			return new DynamicJobContext(node);
		}
		if (ctx instanceof CellJobContext && node != view) {
			((CellJobContext) ctx).cell = node;
		}
		ctx.anchor = node;
		// the last context of a view can be read from its properties
		view.getProperties().put(JobContext.class, ctx);
		return ctx;
	}

	private static List<Object> getValues(List<? extends TreeItem<?>> items) {
		List<Object> values = new ArrayList<>();
		for (TreeItem<?> item : items) {
			values.add(item.getValue());
		}
		return values;
	}

	/**
	 * The list, table or tree of the node or of its cell, else null.
	 */
	private static Control getView(Node node) {
		if (node instanceof TableCell<?, ?> cell) {
			return cell.getTableView();
		} else if (node instanceof TableRow<?> row) {
			return row.getTableView();
		} else if (node instanceof TreeTableCell<?, ?> cell) {
			return cell.getTreeTableView();
		} else if (node instanceof TreeTableRow<?> row) {
			return row.getTreeTableView();
		} else if (node instanceof ListCell<?> cell) {
			return cell.getListView();
		} else if (node instanceof TreeCell<?> cell) {
			return cell.getTreeView();
		} else if (node instanceof TableView || node instanceof TreeTableView || node instanceof ListView
				|| node instanceof TreeView) {
			return (Control) node;
		}
		return null;
	}

	/**
	 * Creates the context an entry's command runs with at the anchor. An entry of a context menu
	 * keeps the context it got for the clicked node.
	 * 
	 * @return the context, or null for an entry without command
	 */
	public static JobContext createContext(MenuEntry entry, Node anchor) {
		if (!entry.hasCommand()) {
			return null;
		}
		JobContext ctx = entry.isShortTerm && entry.getContext() != null ? entry.getContext() : getContext(anchor);
		if (ctx.anchor == null) {
			ctx.anchor = anchor;
		}
		if (entry.elementProvider != null) {
			ctx.elementProvider = PropertyUtil.getNode(entry.elementProvider, anchor);
		}
		return ctx;
	}
}
