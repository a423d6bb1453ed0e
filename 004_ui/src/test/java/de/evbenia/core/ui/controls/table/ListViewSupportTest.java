/*
 * Checks that a list cell that first shows an observable text and then a plain one ends with the
 * plain text.
 */
package de.evbenia.core.ui.controls.table;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.ui.FxToolkit;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

class ListViewSupportTest {

	@Test
	void cellReusedFromABoundTextShowsAPlainText() throws Exception {
		FxToolkit.start();
		assertEquals("plain", fx(() -> {
			ListView<String> list = new ListView<>(FXCollections.observableArrayList("bound", "plain"));
			// The formatter yields a string property for "bound" and the string itself for
			// "plain".
			ListViewSupport.prepareCellFactory(list, s -> s.equals("bound") ? new SimpleStringProperty(s) : s);
			ListCell<String> cell = list.getCellFactory().call(list);
			cell.updateListView(list);
			cell.updateIndex(0);
			// Moving the same cell from row 0 to row 1 is what cell reuse does.
			cell.updateIndex(1);
			return cell.getText();
		}));
	}
}
