package de.evbenia.core.ui.controls.table;

import java.util.List;

import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Selection helpers for tables and trees.
 */
public class Utils {

	/**
	 * Selects the rows whose items are in the list; nothing else stays selected.
	 */
	public static void selectElements(TableView<?> table, List<?> elements) {
		table.getSelectionModel().clearSelection();
		List<?> items = table.getItems();
		for (int i = 0; i < items.size(); i++) {
			if (elements.contains(items.get(i))) {
				table.getSelectionModel().select(i);
			}
		}
	}

	/**
	 * Selects the tree items whose values are in the list, expanding their parents; nothing else stays
	 * selected.
	 */
	public static <T> void selectElements(TreeView<T> tree, List<?> elements) {
		tree.getSelectionModel().clearSelection();
		if (tree.getRoot() != null) {
			select(tree, tree.getRoot(), elements);
		}
	}

	private static <T> void select(TreeView<T> tree, TreeItem<T> item, List<?> elements) {
		if (elements.contains(item.getValue())) {
			for (TreeItem<T> p = item.getParent(); p != null; p = p.getParent()) {
				p.setExpanded(true);
			}
			tree.getSelectionModel().select(item);
		}
		for (TreeItem<T> child : item.getChildren()) {
			select(tree, child, elements);
		}
	}
}
