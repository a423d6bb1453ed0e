/*
 * Lets the user resize a window by dragging the edges of its root region, and optionally move it.
 * A Resizer filters mouse moves, presses and drags on the node's scene. A move within 8 pixels of
 * an edge or corner sets a resize cursor, and a press records the pointer's distance to the right
 * and bottom edges. A drag with a resize cursor then sets the region's preferred size, clamped to
 * the limits, and fits the window to the scene.
 */
package de.evbenia.core.ui.workbench.view;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

public class ResizeHelper 
{
  /** Add resize listener to a node. 
   * 
   * @param node Stages root node
   */
  public static Resizer addResizeListener( Region node, double minWidth, double minHeight )
  {
    // Without explicit maxima the size has no upper bound.
    return addResizeListener(node, minWidth, minHeight, Double.MAX_VALUE, Double.MAX_VALUE);
  }
  
  public static Resizer addResizeListener( Region node, double minWidth, double minHeight, double maxWidth, double maxHeight )
  {
    Resizer resizeListener = new Resizer(node);
    resizeListener.minWidth = minWidth;
    resizeListener.minHeight = minHeight;
    resizeListener.maxWidth = maxWidth;
    resizeListener.maxHeight = maxHeight;
    
    return resizeListener;
  }
  
  
  public static class Resizer implements EventHandler<MouseEvent> 
  {
    private Region node;
    private Region cursorNode;
    private Cursor cursorEvent = Cursor.DEFAULT;
    private Cursor origCursor; 
    private int border = 8;      
    private double startX = 0;
    private double startY = 0;
    private double xOffset = 0;
    private double yOffset = 0;
    
    public boolean moveAllowed;
    
    private double minWidth;
    private double maxWidth;
    private double minHeight;
    public double maxHeight;
    
    public Resizer( Region node )
    {
      setNode(node);
      Scene scene = node.getScene();
      // Listeners go on the scene, so a node not yet in a scene when the Resizer is created gets
      // none.
      if (scene!=null) {
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, this);
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, this);
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, this);
      }
    }
    
    public void setNode(Region node) {
      this.node = node;
      this.cursorNode = node;
      origCursor = this.cursorNode.getCursor();
      if ( origCursor==null ) origCursor = Cursor.DEFAULT;
    }

    @Override
    public void handle( MouseEvent mouseEvent )
    {
      try 
      {
        EventType<? extends MouseEvent> mouseEventType = mouseEvent.getEventType();
        double mouseEventX = mouseEvent.getX(), mouseEventY = mouseEvent.getY();
        double nodeWidth = node.getWidth(), nodeHeight = node.getHeight();
        if ( MouseEvent.MOUSE_PRESSED.equals( mouseEventType )) 
        {
          // The distance from the pointer to the right and bottom edges is added back during a
          // drag, so the edge follows the pointer.
          startX = node.getWidth() - mouseEventX;
          startY = node.getHeight() - mouseEventY;
          
          xOffset = mouseEvent.getSceneX();
          yOffset = mouseEvent.getSceneY();
        }
        else if ( MouseEvent.MOUSE_MOVED.equals( mouseEventType )) 
        {
          cursorEvent = Cursor.DEFAULT;
          
          // Corner cursors are offered only while both width and height are below their maxima.
          if (nodeWidth<maxWidth  && nodeHeight<maxHeight) {
            if( mouseEventX < border && mouseEventY < border) 
            {
              cursorEvent = Cursor.NW_RESIZE;
            } 
            else if( mouseEventX < border && mouseEventY > nodeHeight - border ) 
            {
              cursorEvent = Cursor.SW_RESIZE;
            } 
            else if( mouseEventX > nodeWidth - border && mouseEventY < border ) 
            {
              cursorEvent = Cursor.NE_RESIZE;
            } 
            else if ( mouseEventX > nodeWidth - border && mouseEventY > nodeHeight - border ) 
            {
              cursorEvent = Cursor.SE_RESIZE;
            } 
          }
          
          if (cursorEvent == Cursor.DEFAULT ) {
            // West and north edges count only when the node does not sit at the left or top of its
            // parent.
            if( mouseEventX < border && node.getBoundsInParent().getMinX()>0 ) 
            {
              cursorEvent = Cursor.W_RESIZE;
            } 
            else if ( mouseEventX > nodeWidth - border && nodeWidth<maxWidth ) 
            {
              cursorEvent = Cursor.E_RESIZE;
            } 
            else if ( mouseEventY < border && node.getBoundsInParent().getMinY()>0 ) 
            {
              cursorEvent = Cursor.N_RESIZE;
            } 
            else if ( mouseEventY > nodeHeight - border && nodeHeight<maxHeight ) 
            {
              cursorEvent = Cursor.S_RESIZE;
            }
          }

          // Outside the border the node's own cursor returns, and a drag treats that cursor as no
          // resize.
          if (cursorEvent==Cursor.DEFAULT) cursorEvent = origCursor;
          
          cursorNode.setCursor( cursorEvent );
        } 
        else if( MouseEvent.MOUSE_DRAGGED.equals( mouseEventType )) 
        {
          // Any cursor other than the original one means the drag resizes.
          if( !origCursor.equals( cursorEvent )) 
          {
            if ((Cursor.W_RESIZE.equals( cursorEvent ) || Cursor.E_RESIZE.equals( cursorEvent )) == false ) 
            {
              // This local limit of 16 shadows the field; the field limits are applied later in
              // setStageHeight.
              double minHeight = border * 2;

              if ( Cursor.NW_RESIZE.equals( cursorEvent ) || Cursor.N_RESIZE.equals( cursorEvent ) || Cursor.NE_RESIZE.equals( cursorEvent )) 
              {
                if( node.getHeight() > minHeight ) 
                {
                }
              } 
              else 
              {
                // Example: height 300 and a press at y 296 give startY 4; dragging to y 350 sets
                // 354, then clamps it between minHeight and maxHeight.
                if ( node.getHeight() > minHeight || (mouseEventY + startY) - node.getHeight() > 0 ) 
                {
                  setStageHeight( mouseEventY + startY );
                }
              }
            }
            
            if ((Cursor.N_RESIZE.equals( cursorEvent ) || Cursor.S_RESIZE.equals( cursorEvent )) == false ) 
            {
              double minWidth = border * 2;

              if ( Cursor.NW_RESIZE.equals( cursorEvent ) || Cursor.W_RESIZE.equals( cursorEvent ) || Cursor.SW_RESIZE.equals( cursorEvent )) 
              {
                if( node.getWidth() > minWidth ) 
                {
                }
              } 
              else 
              {
                if ( node.getWidth() > minWidth || (mouseEventX + startX) - node.getWidth() > 0 ) 
                {
                  setStageWidth( mouseEventX + startX );
                }
              }
            }
            
            mouseEvent.consume();
            // sizeToScene makes the window follow the node's new preferred size.
            node.getScene().getWindow().sizeToScene();

          } else if (moveAllowed) {
            // With the original cursor and moveAllowed set, the drag moves the window the same way
            // as MoveHelper, using the scene offset recorded at the press.
            node.getScene().getWindow().setX(mouseEvent.getScreenX() - xOffset);
            node.getScene().getWindow().setY(mouseEvent.getScreenY() - yOffset);
          }
        }
      } catch (Exception e) {}
    }
    
    private void setStageWidth( double width ) 
    {
      // The maximum is applied first, so a minimum above the maximum wins.
      width = Math.min( width, maxWidth);
      width = Math.max( width, minWidth);      
      node.setPrefWidth(width);
    }

    private void setStageHeight( double height ) 
    {
      height = Math.min( height, maxHeight);
      height = Math.max( height, minHeight);
      node.setPrefHeight(height);
    }
  }
}
