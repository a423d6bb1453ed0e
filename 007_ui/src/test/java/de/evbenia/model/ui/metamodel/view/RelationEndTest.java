/*
 * Checks which shapes a relation end draws for each cardinality, building the end and reading its
 * children on the FX thread and waiting for each result with a timeout.
 */
package de.evbenia.model.ui.metamodel.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.ui.metamodel.control.RelationFacade;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Cylinder;

import org.fxyz3d.shapes.Cone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RelationEndTest {

	@BeforeAll
	static void startToolkit() {
		Platform.startup(() -> {});
		FXRunner.setStarted(true);
	}

	/** The shapes of an end built for the cardinality, once the FX thread has drawn them. */
	private List<Class<?>> shapes(int cardinality) throws Exception {
		RelationFacade facade = new RelationFacade(null);
		facade.cardinality[0] = cardinality;
		CompletableFuture<RelationEnd> end = new CompletableFuture<>();
		Platform.runLater(() -> end.complete(new RelationEnd(facade, false)));
		RelationEnd created = end.get(10, TimeUnit.SECONDS);
		CompletableFuture<List<Class<?>>> result = new CompletableFuture<>();
		// The children are read in a second runLater, once the end's construction on the FX thread
		// has completed.
		Platform.runLater(() -> result.complete(created.getChildren().stream().<Class<?>>map(Node::getClass).toList()));
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	void endShowsItsCardinality() throws Exception {
		// Each end ends with a Pane after its shapes: TO_NONE draws three cylinders, TO_ONE one
		// cylinder and TO_MANY two cones.
		assertEquals(List.of(Cylinder.class, Cylinder.class, Cylinder.class, Pane.class), shapes(RelationFacade.TO_NONE));
		assertEquals(List.of(Cylinder.class, Pane.class), shapes(RelationFacade.TO_ONE));
		assertEquals(List.of(Cone.class, Cone.class, Pane.class), shapes(RelationFacade.TO_MANY));
	}
}
