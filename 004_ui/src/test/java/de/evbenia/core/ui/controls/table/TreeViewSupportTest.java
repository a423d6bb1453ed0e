/*
 * Checks that reused tree cells drop what their earlier item set: a text bound to an observable,
 * and the personal pseudo class of an explorer entry whose protector reports personal.
 */
package de.evbenia.core.ui.controls.table;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.ui.FxToolkit;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.Test;

class TreeViewSupportTest {

	@Test
	void cellReusedFromABoundTextShowsAPlainText() throws Exception {
		FxToolkit.start();
		assertEquals("plain", fx(() -> {
			TreeView<String> tree = new TreeView<>(new TreeItem<>("bound"));
			tree.getRoot().getChildren().add(new TreeItem<>("plain"));
			tree.getRoot().setExpanded(true);
			// The cell is built through forFormatter with null as second argument; "bound" formats
			// to a string property, "plain" to itself.
			TreeCell<String> cell = TreeViewSupport.<String>forFormatter(s -> s.equals("bound") ? new SimpleStringProperty(s) : s, null).call(tree);
			cell.updateTreeView(tree);
			cell.updateIndex(0);
			cell.updateIndex(1);
			return cell.getText();
		}));
	}

	@Test
	void explorerCellThatBecomesEmptyIsNoLongerPersonal() throws Exception {
		FxToolkit.start();
		// The protector allows read and edit and reports personal as true.
		IViewProtector protector = new IViewProtector() {
			public boolean isReadEnabled() {
				return true;
			}

			public boolean isEditEnabled() {
				return true;
			}

			public ObservableValue<Boolean> personal() {
				return new SimpleBooleanProperty(true);
			}
		};
		// A minimal explorer entry whose protector property holds the protector above; its other
		// members return fixed or null values.
		IExplorerEntry entry = new IExplorerEntry() {
			final ObjectProperty<IViewProtector> protectorProperty = new SimpleObjectProperty<>(protector);

			public StringProperty getNameProperty() {
				return new SimpleStringProperty("mine");
			}

			public ObjectProperty<IViewProtector> protectorProperty() {
				return protectorProperty;
			}

			public String getStyleId() {
				return null;
			}

			public List<?> getContainingList(boolean own) {
				return null;
			}
		};
		// The tree holds only the root, so index 0 is the entry and index 1 is an empty row.
		assertFalse(fx(() -> {
			TreeView<IExplorerEntry> tree = new TreeView<>(new TreeItem<>(entry));
			TreeViewSupport.forExplorerCell(tree);
			TreeCell<IExplorerEntry> cell = tree.getCellFactory().call(tree);
			cell.updateTreeView(tree);
			cell.updateIndex(0);
			// Moving to the empty row must clear the personal pseudo class set for the entry.
			cell.updateIndex(1);
			return cell.getPseudoClassStates().contains(TreeViewSupport.personal);
		}));
	}
}
