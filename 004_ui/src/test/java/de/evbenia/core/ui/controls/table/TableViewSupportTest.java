package de.evbenia.core.ui.controls.table;

import static de.evbenia.core.ui.FxToolkit.fx;
import static de.evbenia.core.ui.FxToolkit.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.undo.UndoManager;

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
		settle();

		TextField field = fx(() -> {
			for (Window w : Window.getWindows()) {
				Node text = w instanceof Popup ? w.getScene().getRoot().lookup(".text-field") : null;
				if (text != null) return (TextField) text;
			}
			return null;
		});
		assertEquals("old", field.getText());
		fx(() -> {
			field.setText("new");
			field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		settle();
		assertEquals("new", item.name.get());

		undo.undo();
		assertEquals("old", item.name.get());
	}
}
