/*
 * Runs ReorderJob through its command on a list of three strings, then checks the move and its
 * undo. The dropped items mix a plain element of the target list with an ItemWrapper holding "y"
 * from another list. The job must therefore remove items from both source lists, and undo must
 * restore both.
 */
package de.evbenia.core.commands.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.commands.jobs.ReorderJob.ItemWrapper;
import de.evbenia.core.commands.jobs.ReorderJob.ReorderContext;
import de.evbenia.core.undo.UndoManager;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

class ReorderJobTest {

	@Test
	void droppedElementsMoveNextToTheTargetAndBack() {
		UndoManager mgr = new UndoManager();
		ObservableList<String> list = FXCollections.observableArrayList("a", "b", "c");
		ObservableList<String> other = FXCollections.observableArrayList("x", "y");
		ReorderContext ctx = new ReorderContext("c");
		ctx.list = list;
		ctx.dropped = List.of("a", new ItemWrapper("y", null, other));
		// The element manager is a lambda that returns the undo manager, which is where the job
		// records itself for the undo below.
		ctx.elementManager = () -> mgr;
		ReorderJob.COMMAND.execute(ctx);
		// "a" was above the target, so the dropped elements take its place after it
		assertEquals(List.of("b", "c", "a", "y"), list);
		assertEquals(List.of("x"), other);
		assertEquals(List.of("a", "y"), ctx.getElements());
		mgr.undo();
		assertEquals(List.of("a", "b", "c"), list);
		assertEquals(List.of("x", "y"), other);
	}

}
