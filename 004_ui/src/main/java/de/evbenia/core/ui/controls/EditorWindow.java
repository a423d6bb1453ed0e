package de.evbenia.core.ui.controls;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.function.Consumer;

import javafx.animation.Transition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Base for cell editors that open as a popup over a renderer's text. show() opens the popup and
 * attaches listeners, and closeListener commits, notifies and detaches them once the popup hides.
 */
public abstract class EditorWindow extends WorkbenchWindow implements ICellEditor {

	/**
	 * Called if editing is done and the value shall be updated in the browser.
	 */
	protected Consumer<Object> onCommit;
	/**
	 * Called on hiding.
	 */
	protected Consumer<?> onHide;

	/**
	 * Should the popup hide automatically when the focus changes to a different node.
	 * 
	 */
	protected boolean autoHide = true;

	/**
	 * The width in pixels to wrap the text of the editor.
	 */
	protected double wrapWidth;

	/**
	 * Will be set to <code>true</code> if the popup was canceled by pressing the escape key.
	 */
	protected boolean canceled;

	/**
	 * The node that owns the editor.
	 */
	protected Region ownerNode;

	/**
	 * The last screen position the mouse was clicked in the {@link #ownerNode ownerNode}. It may be <code>null</code>.
	 */
	protected Point2D lastClick;

	//to adapt the position to a scrolled table
	ChangeListener<? super Number> xlistener = (ox, wasx, isx) -> {
		Window window = getWindow();
		if (window != null) {
			// Moves the popup by the same amount the owner window moved, so it stays over the same
			// cell. For example, an owner moving from x=100 to x=130 shifts the popup by +30.
			window.setX(window.getX() + isx.doubleValue() - wasx.doubleValue());
		}
	};
	//to adapt the position to a scrolled table
	ChangeListener<? super Number> ylistener = (oy, wasy, isy) -> {
		Window window = getWindow();
		if (window != null) {
			window.setY(window.getY() + isy.doubleValue() - wasy.doubleValue());
		}
	};
	// the owner window the move listeners were added to in show()
	private Window listenedOwnerWindow;

	public EditorWindow(Node pane) {
		super(pane);
	}

	public EditorWindow() {
	}

	/**
	 * Sets the initial value.
	 * 
	 * @param initialText text to set
	 */
	protected abstract void setInitialValue(String initialText);

	@Override
	public void setOnCommit(Consumer<Object> onCommit) {
		this.onCommit = onCommit;
	}

	@Override
	public void setOnHide(Consumer<?> onHide) {
		this.onHide = onHide;
	}

	/**
	 * Set the size of the main element to this minimal width.
	 * <p>
	 * The minimal width is needed if there are multiple editors under each other and one of them is using a wrap width
	 * that is smaller than the initial text width. The last click is always only for the editor under the mouse and
	 * for the others we have to guess the width.
	 * 
	 * @param minWidth the minimal width in pixels
	 */
	protected abstract void setMinWidth(double minWidth);

	/**
	 * Set the size of the actual editing element (not the whole popup) to the optimal size.
	 * <p>
	 * It's the task of the particular editor to best describe the optimal size and apply it to the relevant layout
	 * elements.
	 */
	protected abstract void setOptimalSize();

	/**
	 * Returns an array of offsets to return to the position of the text in the renderer.
	 * 
	 * @param middle <code>true</code> if the owner's text has no height
	 * @return the x and y offset
	 */
	protected abstract double[] getTextOffset(boolean middle);

	/**
	 * Returns the value to commit back to the renderer once the user has finished editing. The object may be or return
	 * a string expression to change the content of the renderer.
	 * 
	 * @return the value to commit
	 */
	protected abstract Object getValueToCommit();

	@Override
	public void show(Region ownerNode, String initialValue, Point2D lastClick) {
		this.ownerNode = ownerNode;
		this.lastClick = lastClick;
		// Reset per session so an Escape from a previous editing session does not suppress this
		// commit.
		canceled = false;

		// Runs before the popup opens so the editor content exists and holds the text before
		// opened() measures it.
		setInitialValue(initialValue);

		Scene scene = ownerNode.getScene();
		// Without a scene there is no owner window, so nothing is opened and no listeners are
		// added.
		if (scene != null) {
			Window ownerWindow = scene.getWindow();

			// we should adapt the position if the table is being scrolled
			openAsPopup(ownerNode, autoHide);
			listenedOwnerWindow = ownerWindow;
			ownerWindow.xProperty().addListener(xlistener);
			ownerWindow.yProperty().addListener(ylistener);
			// On hide, closeListener removes the move listeners again; otherwise they would stay
			// on the owner window after the popup is gone.
			addShowingListener(closeListener);
		}
	}

	private ChangeListener<Boolean> closeListener = new ChangeListener<>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean old, Boolean showing) {
			if (!showing) {
				// once hidden, this listener is no longer needed
				removeShowingListener(this);

				close();

				// Commits only when the popup was not cancelled with Escape. onCommit is optional.
				if (!canceled && onCommit != null) {
					onCommit.accept(getValueToCommit());
				}

				if (onHide != null) {
					onHide.accept(null);
				}
				root = null;

				// The owner may have lost its scene or window by now, so the window remembered in
				// show() is used. Any exception while detaching is swallowed, after onCommit and
				// onHide have already run.
				try {
					Window ownerWindow = listenedOwnerWindow;
					ownerWindow.xProperty().removeListener(xlistener);
					ownerWindow.yProperty().removeListener(ylistener);
					listenedOwnerWindow = null;
				} catch (Exception e) {
					// ignore
				}
			}
		}
	};

	@Override
	protected void opened() {
		// This may be the same object as targetBounds, so the assignments below can change
		// targetBounds in place.
		Rectangle bnds = !targetBounds.isEmpty() ? targetBounds : getWindowBounds();

		Node textNode = getOwnerText();
		if (textNode != null) {
			Bounds oTxtBnds = textNode.localToScreen(textNode.getBoundsInLocal());

			// if the label is all invisible (height 0) the Y coordinate is shifted somehow
			double[] offset = getTextOffset(oTxtBnds.getHeight() == 0);
			// Places the popup so its inner text lands on the renderer's text. For example,
			// renderer text at x=200 with an editor text inset of 4 puts the popup at x=196.
			bnds.x = (int) (oTxtBnds.getMinX() - offset[0]);
			bnds.y = (int) (oTxtBnds.getMinY() - offset[1]);

			// The width never drops below the current bounds; the height follows the renderer
			// text.
			double w = Math.max(bnds.width, Math.ceil(oTxtBnds.getWidth()));
			double h = Math.ceil(oTxtBnds.getHeight());
			targetBounds.setBounds(bnds.x, bnds.y, (int) w, (int) h);

			Bounds ownerBnds = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
			// Distance from the text's left edge to the owner's right edge. For example, an owner
			// at minX 100 with width 300 and text at minX 150 gives 250.
			wrapWidth = ownerBnds.getWidth() - oTxtBnds.getMinX() + ownerBnds.getMinX();
			// Width from the popup's x to the owner's right edge. For example, popup x 146 gives
			// 300 - 146 + 100 = 254.
			setMinWidth(ownerBnds.getWidth() - bnds.x + ownerBnds.getMinX());
			setOptimalSize();
		}

		super.opened();
	}

	/**
	 * Return the owner node.
	 * 
	 * @return <code>null</code> if {@link #show(Region, String, Point2D)} has not yet been called
	 */
	public Region getOwnerNode() {
		return ownerNode;
	}

	/**
	 * Returns the owner node's "text" element or <code>null</code> if that cannot be found.
	 * 
	 * @return the text node or <code>null</code>
	 */
	private Node getOwnerText() {
		// look up the renderer's text node by its style class
		Node text = ownerNode.lookup(".text");
		if (text != null) {
			return text;
		}
		// Fallback for a TextFlow owner, whose first child is taken as the text. ownerNode must be
		// set by show() before this runs.
		ObservableList<Node> children = ownerNode.getChildrenUnmodifiable();
		if (ownerNode instanceof TextFlow && !children.isEmpty()) {
			return children.get(0);
		}
		return null;
	}

	/**
	 * Animate the popup open or closed.
	 * 
	 * @param open <code>true</code> to open, <code>false</code> to close
	 */
	private void animatePopup(boolean open) {
		// Animates the max height over 300 ms, from 0 up to the preferred height when opening or
		// from it down to 0 when closing. The original min and max heights are restored at the
		// end.
		Region node = getRegion();
		double oldMin = node.getMinHeight();
		double oldMax = node.getMaxHeight();
		// Min height 0 lets the max height clamp the region below its normal minimum during the
		// animation.
		node.setMinHeight(0);
		if (open) {
			node.setMaxHeight(0);
		}

		double h = node.prefHeight(-1);

		Transition t = new Transition() {
			{
				setCycleDuration(Duration.millis(300));
			}

			@Override
			protected void interpolate(double frac) {
				// For example, with h=120 and frac 0.5 the max height is 60 in either direction.
				node.setMaxHeight(open ? frac * h : h - frac * h);
			}
		};
		t.setOnFinished(e -> {
			node.setMinHeight(oldMin);
			node.setMaxHeight(oldMax);
			if (open) {
				// After opening, the window is fitted to its content and opened() runs again on a
				// later pulse with updated preferred sizes.
				node.getScene().getWindow().sizeToScene();

				// wait until the prefWidth/Height was updated
				FXRunner.runLater(() -> opened());
			} else {
				// When closing, the window closes only after the shrinking animation has finished.
				doClose();
			}
		});
		t.play();
	}
}
