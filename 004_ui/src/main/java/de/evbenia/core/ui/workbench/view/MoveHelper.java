/*
 * Lets a node drag its window. addMoveListener attaches a Mover as an event filter for presses and
 * drags, so the Mover sees them before the node's children can consume them.
 */
package de.evbenia.core.ui.workbench.view;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class MoveHelper 
{
  /** style class of nodes used to move the window. */
  public final static String MOVER_STYLE_CLASS = "window-mover";

 /**
  * Add support to move the window.
  * @param node Node to attach move support to
  */
  
  public static Mover addMoveListener( Node node) 
  {
    return new Mover(node);
  }
  
  public static class Mover implements EventHandler<MouseEvent>
  {
    private Node node;
    private double xOffset = 0;
    private double yOffset = 0;

    public Mover( Node node ) 
    {
      this.node = node;
      this.node.addEventFilter(MouseEvent.MOUSE_PRESSED, this);
      this.node.addEventFilter(MouseEvent.MOUSE_DRAGGED, this);
    }
    
    @Override
    public void handle(MouseEvent mouseEvent)
    {
      try 
      {
        EventType<? extends MouseEvent> mouseEventType = mouseEvent.getEventType();
        
        if ( MouseEvent.MOUSE_PRESSED.equals( mouseEventType ))
        {
          // The press point in scene coordinates is kept as the offset to subtract from later
          // screen positions.
          xOffset = mouseEvent.getSceneX();
          yOffset = mouseEvent.getSceneY();
        }
        else if ( MouseEvent.MOUSE_DRAGGED.equals( mouseEventType ))
        {
          // Example: pressed at scene (30, 10), dragging to screen (530, 310) places the window at
          // (500, 300), keeping the grabbed point under the pointer.
          node.getScene().getWindow().setX(mouseEvent.getScreenX() - xOffset);
          node.getScene().getWindow().setY(mouseEvent.getScreenY() - yOffset);
        }
      } catch (Exception e) {}
    }      
  }
}
