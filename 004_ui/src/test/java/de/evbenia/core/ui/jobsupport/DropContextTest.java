/*
 * Checks DropContext.reorder on a multi-selection ListView. A drop is reordered only when
 * sameTable marks the drag as coming from the same list. In that case the selected items are moved
 * relative to the target.
 */
package de.evbenia.core.ui.jobsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.ui.FxToolkit;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DropContextTest {

	@BeforeAll
	static void startToolkit() {
		FxToolkit.start();
	}

	@Test
	void dropWithinTheSameListMovesTheSelectionToTheTarget() throws Exception {
		ListView<String> list = FxToolkit.fx(() -> new ListView<>(FXCollections.observableArrayList("a", "b", "c", "d")));
		list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		list.getSelectionModel().selectIndices(0, 1);

		DropContext ctx = new DropContext(list);
		ctx.setTargetNode(list, "c");
		// sameTable is still false here, so reorder returns false and the items stay as they were.
		assertFalse(ctx.reorder()); // from elsewhere: no reorder
		assertEquals(List.of("a", "b", "c", "d"), list.getItems());

		ctx.sameTable = true;
		// With a and b selected and c as the target, removing a and b leaves c, d; the selection
		// lands behind c, giving c, a, b, d.
		assertTrue(ctx.reorder());
		assertEquals(List.of("c", "a", "b", "d"), list.getItems());
	}
}
