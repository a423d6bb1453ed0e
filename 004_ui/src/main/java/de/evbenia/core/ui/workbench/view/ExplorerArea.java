/*
 * Shows a collapsible explorer tree whose width the user changes by dragging a bar or toggles by
 * clicking an expander. setContent binds the manager's sections into the tree once the structure
 * is loaded, with each container entry binding its own children. All width changes go through the
 * pane's minimum width: drags set it directly, while expand and collapse animate it.
 * lastExpandWidth keeps the width to restore, and running blocks a second toggle while an
 * animation plays.
 */
package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IExplorerContentManager;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.IImageNames;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.TwoParamFunction;

import java.util.List;
import java.util.function.Function;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public class ExplorerArea extends AbstractPresenter implements IImageNames {
  
  /**
   * A drag below this many pixels collapses the area to 0 and resets the width to restore to the
   * default.
   */
  private static final int MIN_EXPLORER_WIDTH     = 50;
  private static final int DEFAULT_EXPLORER_WIDTH = 200;
  
  @FXML private TreeView<IExplorerEntry> explorerTable;
  @FXML private BorderPane expanderBar;
  @FXML private Pane expander;
  @FXML private Pane menuRight;
  
  private TreeItem<IExplorerEntry> root;
  private boolean expanded;
  private double lastExpandWidth = DEFAULT_EXPLORER_WIDTH;
  /**
   * -1 means the right menu's width is not yet captured; the first animation records it so an open
   * can restore it.
   */
  private double menuRightWidth = -1;

  private Point2D start;
  private double width;
  private double lastX;
  private boolean canResize;
  private boolean running;
  
  public ExplorerArea() {
    super("fxml/mainwindow/viewExplorer/explorer-area.fxml");
  }
 
  public int getFullExplorerWidth() {
    return (int) lastExpandWidth;
  }
  
  public void setExplorerWidth(int width) {
    lastExpandWidth = width;
  }
  
  /**
   * Both initializeContent and the structure-loaded listener in setContent may be the first to
   * need the root, so it is created on first use.
   */
  private synchronized TreeItem<IExplorerEntry> getRoot() {
    if (root == null) {
      root = new TreeItem<>();
    }
    return root;
  }
  
  @Override
  protected void initializeContent() {
    explorerTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    TreeViewSupport.forExplorerCell(explorerTable);
    explorerTable.setRoot(getRoot());
    hookListeners();
    
    // If setContent already filled the root, the area opens at once.
    if (!getRoot().getChildren().isEmpty()) expandArea();
  }
  
  public void select(int index) {
    
  }
  
  public ObservableList<TreeItem<IExplorerEntry>> getSelectedViews() {
    return explorerTable.getSelectionModel().getSelectedItems();
  }
  
  private void hookListeners() {
    expanderBar.setOnMousePressed(me -> {
      start = expanderBar.localToParent(new Point2D(me.getX(), me.getY()));
      width = getPane().getWidth();
      canResize = true;
      Point2D pt = expanderBar.localToParent(me.getX(),me.getY());
      lastX = pt.getX();
      me.consume();
    });
    expanderBar.setOnMouseReleased(me -> canResize = false);
    expanderBar.setOnMouseDragged(me -> {
      if (canResize) {
        Point2D pt = expanderBar.localToParent(me.getX(),me.getY());
        // Example: pressed at x 100 with width 200, dragging to x 60 gives 160 and keeps the area
        // open at that width. Dragging to x -120 gives -20, which is below the minimum, so the
        // pane collapses to 0 and the next open uses the default 200.
        double newWidth = pt.getX() - start.getX() + width;
        // dragging to the right re-opens a collapsed area
        if (lastX < pt.getX() && (!expanded || newWidth < MIN_EXPLORER_WIDTH)) {
          // Forcing the width just above the minimum keeps a rightward drag from staying collapsed
          // or under the minimum.
          newWidth = MIN_EXPLORER_WIDTH + 1;
        }
        lastX = pt.getX();
        
        expanded = newWidth>=MIN_EXPLORER_WIDTH;
        if (expanded) {
          lastExpandWidth = newWidth;
        } else {
          lastExpandWidth = DEFAULT_EXPLORER_WIDTH;
          newWidth = 0;
          
          // The right menu loses its minimum width while collapsed; startAnimation restores it
          // after the next animated open.
          menuRight.setMinWidth(0);
        }
        
        getPane().setMinWidth(newWidth);
      }
      me.consume();
    });
    
    expander.setOnMousePressed(me -> {
      expandCollapse();
      me.consume();
    });
  }
  
  private void expandArea() {
    if (!expanded) expandCollapse();
  }

  private void expandCollapse() {
    // The flag flips only when no animation runs, so expanded and the animation target stay in
    // step.
    if (running) return;
    expanded = !expanded;
    // Keeps the current width before collapsing so the next expand animates back to it.
    if (!expanded) lastExpandWidth = getPane().getWidth();
    startAnimation(expanded);
  } 

  private void startAnimation(boolean open) {
      if (running) return;
      if (menuRight!=null) {
        running = true;
        if (menuRightWidth==-1) menuRightWidth = menuRight.getWidth();
        // Opening animates to the remembered width; closing shrinks the pane to the expander's
        // width.
        double value = open ? lastExpandWidth : expander.getWidth();
        Timeline timeline = new Timeline();
        KeyFrame kf = new KeyFrame(Duration.millis(300), new KeyValue(getPane().minWidthProperty(), value));
        timeline.getKeyFrames().add(kf);
        timeline.setOnFinished(e -> {
          // running is cleared only here, so toggles during the 300 ms animation are ignored.
          menuRight.setMinWidth(open ? menuRightWidth : 0);
          running = false;
        });
        timeline.play();
      }
  }
  
  public void setContent(IExplorerContentManager mgr) {
    
    TransactionalList<? extends ExplorerEntryContainer> sections = mgr.getSections();
    // The tree's edits go to the manager's undo manager; while the tree has the focus, the global
    // undo and redo act on them.
    if (mgr instanceof IElementManager) {
      explorerTable.getProperties().put(IElementManager.class, mgr);
      UndoManager undoMgr = ((IElementManager) mgr).getUndoManager();
      explorerTable.focusedProperty().addListener((o, was, focused) -> {
        if (focused) UndoService.getDefault().registerUndoManager(undoMgr);
        else UndoService.getDefault().unregisterUndoManager(undoMgr);
      });
    }
    // Binding waits for the structure-loaded trigger; after that the area opens whenever the
    // root's child list is non-empty.
    mgr.structureLoadedTrigger().addListener(o -> {
        ListBinding.bindFx(sections, getRoot().getChildren(), itemFactory, itemMapper);
        BindUtils.addAndRunListener(getRoot().getChildren(), (InvalidationListener)o2 -> {
          if (!((List<?>)o2).isEmpty()) expandArea();
        });
    });
    
    mgr.elementCreatedTrigger().addListener(t -> {
      // Runs on the FX thread. The manager's index of the new entry is used as the tree row to
      // select and focus, to reveal by expanding its parent, and to scroll to.
      FXRunner.runLater(() -> {
        int index = mgr.getIndex((IExplorerEntry) t.getData());
        explorerTable.getSelectionModel().clearAndSelect(index);
        explorerTable.getFocusModel().focus(index);
        TreeItem<IExplorerEntry> focused = explorerTable.getFocusModel().getFocusedItem();
        if (focused != null) {
          focused.getParent().setExpanded(true);
          explorerTable.scrollTo(index);
        }
      });
    });
    
  }
  
  /**
   * Tree items are matched to entries by identity, not by equals.
   */
  private TwoParamFunction<IExplorerEntry,TreeItem<IExplorerEntry>,Boolean> itemMapper = (e, i) -> {return  e==i.getValue();};
  /**
   * An anonymous class lets apply refer to itemFactory by its simple name inside the field's own
   * initializer, which a lambda could not. This is how container entries bind their children
   * recursively; every item starts expanded.
   */
  private Function<IExplorerEntry,TreeItem<IExplorerEntry>> itemFactory = new Function<IExplorerEntry,TreeItem<IExplorerEntry>> () {
    @Override
    public TreeItem<IExplorerEntry> apply(IExplorerEntry entry) {
      TreeItem<IExplorerEntry> item = new TreeItem<>(entry);
      item.setExpanded(true);
      if (entry instanceof ExplorerEntryContainer) {
        ListBinding.bindFx(((ExplorerEntryContainer)entry).entries, item.getChildren(), itemFactory, itemMapper);
      }
      return item;
    }
  };
  
}
