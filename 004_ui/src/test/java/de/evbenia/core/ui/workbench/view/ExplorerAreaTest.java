/*
 * Checks ExplorerArea against in-memory content: the tree lists sections and entries, in-place
 * renaming, undo and redo of a rename while the tree has focus, and the expander ignoring a press
 * while the area moves. show puts the area into a stage, sets the content on the FX thread and
 * then fires the content's loaded trigger. Several tests sleep 500 ms so that the area has opened
 * itself before cells are used. settle lets queued FX work finish between steps.
 */
package de.evbenia.core.ui.workbench.view;

import static de.evbenia.core.ui.FxToolkit.fx;
import static de.evbenia.core.ui.FxToolkit.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IExplorerContentManager;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class ExplorerAreaTest {

	/**
	 * A minimal entry: only its name is used; the other members return null.
	 */
	static class Entry implements IExplorerEntry {
		final StringProperty name;

		Entry(String name) {
			this.name = new SimpleStringProperty(name);
		}

		public StringProperty getNameProperty() {
			return name;
		}

		public ObjectProperty<IViewProtector> protectorProperty() {
			return null;
		}

		public String getStyleId() {
			return null;
		}

		public List<?> getContainingList(boolean own) {
			return null;
		}
	}

	/**
	 * A container whose entries are added to the inherited entries list in the given order.
	 */
	static class Section extends ExplorerEntryContainer<Entry> {
		final StringProperty name;

		Section(String name, String... entries) {
			this.name = new SimpleStringProperty(name);
			for (String e : entries) this.entries.add(new Entry(e));
		}

		public StringProperty getNameProperty() {
			return name;
		}

		public ObjectProperty<IViewProtector> protectorProperty() {
			return null;
		}

		public String getStyleId() {
			return null;
		}

		public List<?> getContainingList(boolean own) {
			return null;
		}
	}

	/**
	 * Content for the area: the sections list, the loaded trigger fired by show, and an undo
	 * manager of its own.
	 */
	static class Content implements IExplorerContentManager, IElementManager {
		final TransactionalList<Section> sections = new TransactionalList<>();
		final ChangeTrigger<Void> loaded = new ChangeTrigger<>();
		final UndoManager undo = new UndoManager();

		public UndoManager getUndoManager() {
			return undo;
		}

		public TransactionalList<Section> getSections() {
			return sections;
		}

		public ChangeTrigger<?> structureLoadedTrigger() {
			return loaded;
		}

		public ChangeTrigger<?> elementCreatedTrigger() {
			// Returns a new trigger on each call, so nothing is ever signalled through it.
			return new ChangeTrigger<>();
		}

		public int getIndex(IExplorerEntry entry) {
			return 0;
		}
	}

	/**
	 * The names of the items' entries, in tree order.
	 */
	private static List<String> names(List<TreeItem<IExplorerEntry>> items) {
		return items.stream().map(i -> i.getValue().getNameProperty().get()).collect(Collectors.toList());
	}

	/**
	 * Sets the width to 200, shows the area, sets the content and looks up the tree by its id, all
	 * on the FX thread except the trigger, which fires afterwards.
	 */
	@SuppressWarnings("unchecked")
	private static TreeView<IExplorerEntry> show(Content content) throws Exception {
		FxToolkit.start();
		ExplorerArea area = new ExplorerArea();
		// 200 is the width the expander test expects back after reopening.
		area.setExplorerWidth(200);
		TreeView<IExplorerEntry> tree = fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Pane(area.getNode()), 300, 300));
			stage.show();
			area.setContent(content);
			return (TreeView<IExplorerEntry>) area.getNode().lookup("#explorerTable");
		});
		// Fired only after setContent, so the area gets the loaded signal for content it already
		// holds.
		content.loaded.changed();
		return tree;
	}

	/** Renames the entry in the first cell through the explorer's editor. */
	private static void rename(TreeView<IExplorerEntry> tree, String name) throws Exception {
		// the area opens itself (300 ms) once it has content
		Thread.sleep(500);
		// Selects the first row and starts editing the first tree cell found, which is expected to
		// be that row.
		fx(() -> {
			tree.getSelectionModel().select(0);
			((TreeCell<?>) tree.lookup(".tree-cell")).startEdit();
			return null;
		});
		settle();
		fx(() -> {
			// The editor is expected in a Popup with a text field; setting the text and pressing
			// Enter commits the new name.
			for (Window w : Window.getWindows()) {
				if (w instanceof Popup && w.getScene().getRoot().lookup(".text-field") instanceof TextField field) {
					field.setText(name);
					field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
				}
			}
			return null;
		});
		settle();
	}

	@Test
	void explorerListsTheSectionsAndEntriesOfItsContent() throws Exception {
		Content content = new Content();
		content.sections.add(new Section("Tables", "Persons", "Orders"));
		TreeView<IExplorerEntry> tree = show(content);
		// Added after show, to check that the tree follows later additions.
		content.sections.add(new Section("Charts", "Sales"));
		settle();

		List<TreeItem<IExplorerEntry>> sections = fx(() -> tree.getRoot().getChildren());
		assertEquals(List.of("Tables", "Charts"), names(sections));
		assertEquals(List.of("Persons", "Orders"), names(sections.get(0).getChildren()));
		// the area opens itself (300 ms) once it has content
		Thread.sleep(500);
		settle();
		// "Orders" can only be a rendered cell if the Tables section is expanded once the area has
		// opened.
		assertTrue(fx(() -> tree.lookupAll(".tree-cell").stream().anyMatch(c -> "Orders".equals(((TreeCell<?>) c).getText()))));
	}

	@Test
	void entryIsRenamedInTheExplorer() throws Exception {
		Content content = new Content();
		Section section = new Section("Tables");
		content.sections.add(section);
		rename(show(content), "Prices");
		// The rename is written into the section's own name property.
		assertEquals("Prices", section.name.get());
	}

	@Test
	void undoTakesBackTheExplorerEditWhileTheExplorerHasTheFocus() throws Exception {
		Content content = new Content();
		Section section = new Section("Tables");
		content.sections.add(section);
		TreeView<IExplorerEntry> tree = show(content);
		rename(tree, "Prices");
		fx(() -> {
			// The undo is expected to reach the explorer edit only while the tree holds the focus,
			// so focus is requested and settled first.
			tree.requestFocus();
			return null;
		});
		settle();
		// Undo restores "Tables"; redo brings back "Prices".
		UndoService.getDefault().undo();
		assertEquals("Tables", section.name.get());
		UndoService.getDefault().redo();
		assertEquals("Prices", section.name.get());
	}

	@Test
	void clickOnTheExpanderWhileItMovesIsIgnored() throws Exception {
		Content content = new Content();
		content.sections.add(new Section("Tables"));
		TreeView<IExplorerEntry> tree = show(content);
		// the area opens itself (300 ms) once it has content
		Thread.sleep(500);
		// The tree's grandparent is taken as the area's region, which holds the expander and the
		// width.
		Region area = fx(() -> (Region) tree.getParent().getParent());
		Node expander = fx(() -> area.lookup(".explorer-expander"));
		// One primary press event, reused for all three presses.
		MouseEvent press = new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null);
		// closes; the second click comes while the area is still closing
		fx(() -> {
			// If the second press were acted on, the area would end up opened, and the third press
			// would close it instead of restoring the width.
			expander.fireEvent(press);
			expander.fireEvent(press);
			return null;
		});
		Thread.sleep(500);
		// opens again at the former width
		fx(() -> {
			expander.fireEvent(press);
			return null;
		});
		Thread.sleep(500);
		// minWidth is expected back at the 200 set by setExplorerWidth.
		double width = fx(() -> area.getMinWidth());
		assertEquals(200.0, width);
	}
}
