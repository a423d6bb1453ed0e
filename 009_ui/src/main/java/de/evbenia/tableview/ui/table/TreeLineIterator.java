package de.evbenia.tableview.ui.table;

import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javafx.scene.control.TreeItem;

/**
 * Walks a tree of lines depth first, each line before its children, starting with the root.
 */
public class TreeLineIterator implements Iterator<TreeItem<LineElement>> {

	private final Deque<TreeItem<LineElement>> pending = new ArrayDeque<>();

	public TreeLineIterator(TreeItem<LineElement> root) {
		pending.push(root);
	}

	@Override
	public boolean hasNext() {
		return !pending.isEmpty();
	}

	/**
	 * @throws java.util.NoSuchElementException after the last line
	 */
	@Override
	public TreeItem<LineElement> next() {
		TreeItem<LineElement> line = pending.pop();
		List<TreeItem<LineElement>> children = line.getChildren();
		for (int i = children.size() - 1; i >= 0; i--)
			pending.push(children.get(i));
		return line;
	}
}
