package de.evbenia.core.ui.controls.table;

import de.evbenia.core.commands.elements.IManaged;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

/**
 * Sorting of tables whose new, not yet used elements stay at the end.
 */
public class SortSupport {

	/**
	 * Sorts the items by the table's sort order; new managed elements stay last.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setSortPolicy(TableView<?> table) {
		table.setSortPolicy(t -> {
			Comparator comparator = t.getComparator();
			if (comparator != null) {
				List items = new ArrayList<>(t.getItems());
				items.sort(Comparator.comparing(SortSupport::isNew).thenComparing(comparator));
				if (!items.equals(t.getItems())) {
					((ObservableList) t.getItems()).setAll(items);
				}
			}
			return true;
		});
	}

	private static Boolean isNew(Object element) {
		return element instanceof IManaged && ((IManaged) element).isNew();
	}
}
