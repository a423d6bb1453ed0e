/*
 * Checks, on the FX thread, that a value editor shown again for an absent value opens at the same
 * vertical position as a new editor shown for an absent value, even after its earlier showing for
 * a present value.
 */
package de.evbenia.core.ui.controls;

import static de.evbenia.core.ui.FxToolkit.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.ui.FxToolkit;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class FixValueEditorTest {

	@Test
	void absentValueOpensTheReusedMenuWhereANewOneOpens() throws Exception {
		FxToolkit.start();
		double[] ys = fx(() -> {
			Label owner = new Label("x");
			Stage stage = new Stage();
			stage.setX(100);
			stage.setY(250);
			stage.setScene(new Scene(new StackPane(owner), 200, 60));
			stage.show();
			List<String> values = List.of("a", "b", "c");
			FixValueEditor<Object, String> reused = new FixValueEditor<>(null, values, s -> s);
			// The first showing has "c", the last of the three values, as its current value.
			reused.show(owner, null, "c");
			reused.hide();
			reused.show(owner, null, null);
			FixValueEditor<Object, String> fresh = new FixValueEditor<>(null, values, s -> s);
			fresh.show(owner, null, null);
			double[] result = { reused.getY(), fresh.getY() };
			reused.hide();
			fresh.hide();
			stage.close();
			return result;
		});
		// Index 1 holds the y of the fresh editor, which is the expected one.
		assertEquals(ys[1], ys[0]);
	}
}
