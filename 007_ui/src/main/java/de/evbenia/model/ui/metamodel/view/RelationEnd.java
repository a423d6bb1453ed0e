package de.evbenia.model.ui.metamodel.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.model.ui.metamodel.control.RelationFacade;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.transform.Rotate;

import org.fxyz3d.shapes.Cone;

/**
 * The end at one side of a relation, based on UML notation.
 */
public class RelationEnd extends Group {

    // Radius of circles and total height of relation, as well as cone and pipe to n/1.
    private static final int END_RADIUS = 5;

    /**
     * Total length of an end: 5 * 4 = 20.
     */
    public static final int END_HEIGHT = END_RADIUS*4;

    private Cylinder pipe1, pipe2, pipe3;

    private Cone cone1, cone2;

    // Surrounding pane, added after the shapes.
    private Pane pane = new Pane();

    /**
     * Corresponding facade.
     */
    public final RelationFacade facade;

    /**
     * True if "name2" is used, false if "name1".
     */
    public final boolean reverse;

    // Shared end material.
    private static PhongMaterial material = MetaModelWindow.getOrCreateMaterial(Color.DARKBLUE);

    /**
     * Creates an new end, create shape according to given cardinality.
     * @param facade Reference to facade for context menu etc.
     * @param reverse True to use name2 for cardinality, name1 else.
     */
    public RelationEnd( RelationFacade facade, boolean reverse) {
        this.facade = facade;
        this.reverse= reverse;
        setId("mm-relation-end");
        getProperties().put( DynamicJobContext.ELEMENT_KEY, facade);

        // The pane is turned -90 degrees about the Y axis. It is sized 8 x 20 (5 * 1.6 by 20) and
        // shifted by -4 and -10, which centres it on the shapes at the origin.
        pane.setRotationAxis(Rotate.Y_AXIS);
        pane.setRotate(-90);
        pane.setPrefWidth(END_RADIUS*1.6);
        pane.setTranslateX(-END_RADIUS*0.8);
        pane.setPrefHeight(END_HEIGHT);
        pane.setTranslateY(-END_HEIGHT*0.5);

        // Picks on bounds, so clicks between the separate shapes still hit this end.
        setPickOnBounds( true);
        // -1 takes the cardinality from the facade.
        adaptCardinality( -1);

        // The tooltip shows name2 when reverse is true, name1 otherwise.
        Tooltip.install(this, EditSupport.createTooltip( new I18NWrapper( reverse ? facade.name2 : facade.name1)));
    }

    /**
     * Removes current shape and creates new according to given cardinality.
     * @param cardinality 1 for one, 2 for many, any other for none; use value smaller 0
     *                    to refresh shape according to {@link RelationFacade}.
     */
    public void adaptCardinality( int cardinality) {
        // Runs later through FXRunner, so the facade's cardinality is read when the runnable
        // executes, not at the call.
        FXRunner.runLater( () -> {
            int card = cardinality < 0 ? facade.getCardinality(reverse) : cardinality;
            switch (card) {
                case RelationFacade.TO_ONE:
                    createToOneNodes();
                    break;
                case RelationFacade.TO_MANY:
                    createToManyNodes();
                    break;
                default:
                    createToNoneNodes();
            }
            // Each create method replaces all children, which drops the pane. It must be added
            // again after them.
            getChildren().add(pane);
        });
    }

    // Use three pipes.
    private void createToNoneNodes() {
        // Three pipes, radius 2 and length 4, at y = 0, 8 and -8, give a dashed line within
        // -10..10.
        pipe1 = new Cylinder( END_RADIUS*0.4, END_RADIUS*0.8);
        pipe1.setMaterial( material);
        pipe2 = new Cylinder( END_RADIUS*0.4, END_RADIUS*0.8);
        pipe2.setMaterial( material);
        pipe2.setTranslateY( END_RADIUS*1.6);
        pipe3 = new Cylinder( END_RADIUS*0.4, END_RADIUS*0.8);
        pipe3.setMaterial( material);
        pipe3.setTranslateY( -END_RADIUS*1.6);
        getChildren().setAll( pipe1, pipe2, pipe3);
    }

    // Use one pipe.
    private void createToOneNodes() {
        // One solid pipe, radius 2, spanning the full length of 20.
        pipe1 = new Cylinder( END_RADIUS*0.4, END_HEIGHT);
        pipe1.setMaterial(material);
        getChildren().setAll( pipe1);
    }

    // Use two cones.
    private void createToManyNodes() {
        // The height is +10 when reverse and -10 otherwise, so the cones point the opposite way on
        // each side.
        cone1 = new Cone( 16, END_RADIUS, END_HEIGHT*(reverse ? 0.5 : -0.5) );
        cone2 = new Cone( 16, END_RADIUS, END_HEIGHT*(reverse ? 0.5 : -0.5) );
        // Moves cone2 by minus its height (-10 or +10), so the two cones sit end to end.
        cone2.setTranslateY(-cone2.getHeight());

        cone1.setMaterial( material);
        cone2.setMaterial( material);

        getChildren().setAll( cone1, cone2);
    }
}
