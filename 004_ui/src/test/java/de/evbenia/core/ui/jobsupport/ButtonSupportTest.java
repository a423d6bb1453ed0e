/*
 * Checks that a table prepared by TableViewSupport gets a contributed button column, and that
 * firing the button in a row runs the contributed command for that row's element. The stage is
 * built and shown on the FX thread through fx. waitFor then polls until the column and its cells
 * exist, the button is fired, and the static TestJob.executed is read back.
 */
package de.evbenia.core.ui.jobsupport;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.TestJob;
import de.evbenia.core.ui.FxToolkit;
import de.evbenia.core.ui.controls.table.TableViewSupport;

import java.util.concurrent.Callable;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ButtonSupportTest {

	@BeforeAll
	static void startToolkit() {
		FxToolkit.start();
	}

	/**
	 * Evaluates the condition on the FX thread up to 250 times with 20 ms pauses, about 5 seconds
	 * in all, then asserts it once more so that a timeout fails the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !fx(condition); i++) {
			Thread.sleep(20);
		}
		assertTrue(fx(condition));
	}

	@Test
	void contributedRowButtonRunsItsCommandForTheRowElement() throws Exception {
		TableView<String> table = new TableView<>();
		table.setId("testTable");
		fx(() -> {
			table.getItems().addAll("first", "second");
			TableViewSupport.prepareRowFactory(table);
			Stage stage = new Stage();
			stage.setScene(new Scene(table, 300, 200));
			stage.show();
			return stage;
		});
		// Waits for the single column and for more than two nodes with the button-column style
		// class, so that row cells exist before they are searched.
		waitFor(() -> table.getColumns().size() == 1 && table.lookupAll(".button-column").size() > 2);

		// Cleared so that the assertions below see only the job run by the fired button.
		TestJob.executed = null;
		fx(() -> {
			for (var node : table.lookupAll(".table-cell")) {
				TableCell<?, ?> cell = (TableCell<?, ?>) node;
				// Only the cell holding "second" is fired; its graphic is expected to be an HBox
				// whose first child is the contributed button.
				if ("second".equals(cell.getItem())) {
					((Button) ((HBox) cell.getGraphic()).getChildren().get(0)).fire();
				}
			}
			return null;
		});
		// "row" is the parameter of the test contribution, and the primary element is the item of
		// the clicked cell.
		assertEquals("row", TestJob.executed.params);
		assertEquals("second", TestJob.executed.getPrimaryElement());
	}
}
