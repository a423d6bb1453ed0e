/*
 * Drives the table column helpers through real editing on the FX thread. One test types a new name
 * into the popup text field of a free-text column, commits it with ENTER and checks that the value
 * is set and then undone through the undo manager found on the table. The other test removes a row
 * while the cells are laid out and checks that no converter for the removed element is left, while
 * editing the remaining row still opens a value editor.
 */
package de.evbenia.core.ui.controls.table;

import static de.evbenia.core.ui.FxToolkit.fx;
import static de.evbenia.core.ui.FxToolkit.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.undo.UndoManager;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class TableViewSupportTest {

	static class Item {
		final StringProperty name = new SimpleStringProperty("old");
	}

	@Test
	void cellEditedInFreeTextEditorIsSetUndoably() throws Exception {
		FxToolkit.start();
		Item item = new Item();
		UndoManager undo = new UndoManager();
		TableView<Item> table = new TableView<>();
		// The undo manager is reached through an element manager stored in the table's properties
		// under IElementManager.class.
		table.getProperties().put(IElementManager.class, (IElementManager) () -> undo);
		TableColumn<Item, String> column = new TableColumn<>("name");
		TableViewSupport.prepareColumnForFreeText(column, i -> i.name, new I18NWrapper("rename"));
		fx(() -> {
			table.getColumns().add(column);
			table.getItems().add(item);
			table.setEditable(true);
			Stage stage = new Stage();
			stage.setScene(new Scene(table, 300, 200));
			stage.show();
			table.layout();
			table.edit(0, column);
			return null;
		});
		// The editor popup is looked for only after settle, outside the FX call that started the
		// edit.
		settle();

		TextField field = fx(() -> {
			for (Window w : Window.getWindows()) {
				// Only a Popup window whose scene holds a text field counts as the editor.
				Node text = w instanceof Popup ? w.getScene().getRoot().lookup(".text-field") : null;
				if (text != null) return (TextField) text;
			}
			return null;
		});
		assertEquals("old", field.getText());
		fx(() -> {
			field.setText("new");
			// Pressing ENTER is the commit the test expects to set the value.
			field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		settle();
		assertEquals("new", item.name.get());

		undo.undo();
		assertEquals("old", item.name.get());
	}

	@Test
	void converterOfAnElementNoLongerShownIsDroppedWhileEditingStillFindsOne() throws Exception {
		FxToolkit.start();
		Item gone = new Item();
		gone.name.set("gone");
		Item kept = new Item();
		TableView<Item> table = new TableView<>();
		table.getProperties().put(IElementManager.class, (IElementManager) () -> new UndoManager());
		TableColumn<Item, String> column = new TableColumn<>("name");
		TableViewSupport.prepareColumnForFixValues(column, i -> i.name, List.of("old", "gone"), s -> s, new I18NWrapper("set"));
		Stage stage = fx(() -> {
			table.getColumns().add(column);
			table.getItems().setAll(gone, kept);
			table.setEditable(true);
			Stage s = new Stage();
			s.setScene(new Scene(table, 300, 200));
			s.show();
			table.layout();
			// The cell of row 0 moves on to kept, and the cell of row 1 leaves kept.
			table.getItems().remove(gone);
			table.layout();
			table.edit(0, column);
			return s;
		});
		settle();

		// No converter in the shared map may still report "gone" as its element.
		assertFalse(TableViewSupport.converters.values().stream().anyMatch(c -> "gone".equals(c.getElement())));
		// A showing FixValueEditor proves that editing row 0 still found a converter for kept.
		assertTrue(fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof FixValueEditor && w.isShowing())));
		fx(() -> {
			stage.close();
			return null;
		});
	}
}
