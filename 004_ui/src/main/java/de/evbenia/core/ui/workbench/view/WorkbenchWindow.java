package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NContributedKey;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.ClippedContainer;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Workbench windows allow to handle Stage and Popup.
 *
 */
public class WorkbenchWindow extends AbstractPresenter {

	/** Location where the css for all popups and windows are located */
	private static String mainCss = null;

	/** Check for running on a mac */
	protected static boolean isMac = System.getProperty("os.name").startsWith("Mac");

	/** for auto generated window key */
	private static int keyCounter = 0;

	private WindowKey key;

	private WorkbenchWindow owner;

	protected final Rectangle targetBounds = new Rectangle();

	protected int shellStyle;

	private II18nMsg title;

	@FXML
	protected Label titleLabel;

	protected Stage stage;
	private Popup popup;
	private StageStyle type;

	protected boolean resize;
	protected ResizeHelper.Resizer resizer = null;
	private boolean notCentering;

	private String moverId;

	private Node moverNode = null;

	AutoHideListener autoHideListener;

	boolean firstTimeOpening = true;

	/**
	 * Resolved lazily and preferring the stage over the popup. Call invalidate() after every
	 * change to stage or popup; otherwise getWindow() keeps returning the old window and listeners
	 * are never moved to the new one.
	 */
	private ObjectBinding<Window> window = new ObjectBinding<Window>() {
		@Override
		protected Window computeValue() {
			Window res = stage != null ? stage : popup != null ? popup : null;
			if (res != null) {
				reconnectCloseListeners(res);
			}
			return res;
		}
	};
	private Window oldWindow;

	private EventHandler<WindowEvent> onCloseRequestHandler = null;

	private Set<ChangeListener<Boolean>> showingListeners = new HashSet<ChangeListener<Boolean>>();

	/**
	 * Activatable areas of interested parties.
	 */
	public Set<IActivatable> activeAreas = new HashSet<IActivatable>();

	private IActivatable area;

	private boolean scheduled;

	private Consumer<WorkbenchWindow> openedListener;

	public WorkbenchWindow() {
		super((String) null);
	}

	public WorkbenchWindow(final WorkbenchWindow parent) {
		this();
		this.owner = parent;
	}

	/**
	 * The Node is explicitely supplied instead of being provided by the FX load method.
	 *
	 * @param root the root node of this window
	 */
	public WorkbenchWindow(final Node root) {
		super(root);
	}

	public WindowKey getKey() {
		if (key == null) {
			// Created once per instance from a static counter, e.g. "MyView_0", then "MyView_1".
			key = new WindowKey(this.getClass().getSimpleName() + "_" + keyCounter++);
		}
		return key;
	}

	public WorkbenchWindow getParentWindow() {
		return owner;
	}

	public void setParentWindow(final WorkbenchWindow owner) {
		this.owner = owner;
		// A showing stage cannot get a new owner, so it is closed and dropped; the next open
		// creates a new stage with the new owner.
		Stage currentStage = stage;
		if (currentStage != null && owner != null)
			try {
				// only if owner stage already exists (and perhaps not yet created)
				Stage ownerStage = owner.stage;
				if (ownerStage != null) {
					if (currentStage.isShowing()) {
						FXRunner.run(() -> {
							currentStage.close();
						});
						stage = null;
						window.invalidate();
					} else {
						currentStage.initOwner(ownerStage);
					}
				}
			} catch (IllegalStateException e) {
				// according to the API-Doc: Cannot set owner once stage has been set visible
				if (!"Cannot set owner once stage has been set visible".equals(e.getMessage())) {
					// Only the "already visible" case is tolerated; any other
					// IllegalStateException is rethrown.
					throw e;
				}
				stage = null;
				window.invalidate();
			}
	}

	public void setParentWindow(final Window window) {
		// The owner is found through the root property that createContent() stores under
		// WorkbenchWindow.class.
		this.owner = window != null
				? (WorkbenchWindow) window.getScene().getRoot().getProperties().get(WorkbenchWindow.class)
				: null;
		Stage currentStage = stage;
		if (currentStage != null && window != null) {
			try {
				currentStage.initOwner(window);
			} catch (IllegalStateException e) {
				if (!"Cannot set owner once stage has been set visible".equals(e.getMessage())) {
					throw e;
				}
				currentStage.close();
				stage = null;
				this.window.invalidate();
			}
		}
	}

	public void setTitle(final II18nMsg msg) {
		// Compared by identity; the binding happens later on the FX thread.
		if (title != msg) {
			title = msg;
			FXRunner.runLater(() -> {
				Stage currentStage = stage;
				if (currentStage != null && title != null) {
					currentStage.titleProperty().bind(title.text());
				}
				if (titleLabel != null) {
					if (title != null) {
						titleLabel.textProperty().bind(title.text());
					}
				}
			});
		}
	}

	@Override
	public Scene getScene() {
		Window window = getWindow();
		return window != null ? window.getScene() : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void createContent() {
		Window window = getWindow();
		if (window != null) {
			window.setOnShown((e) -> {
				getContributionAdapter().adaptContributions();
			});
			refresh();
			Region root = popup != null ? (Region) popup.getScene().getRoot() : getRegion();
			root.getProperties().put(WorkbenchWindow.class, this);
			ObservableList<String> stylesheets = root.getStylesheets();
			// getMainCss() in the condition is what fills mainCss, so the field passed to add is
			// never null here. Index 0 puts the main theme first, so sheets added later can
			// override it.
			if (!stylesheets.contains(getMainCss()))
				stylesheets.add(0, mainCss);
			Stage currentStage = stage;
			if (currentStage != null) {
				Scene scene = root.getScene();
				if (scene == null) {
					// Reuses the scene the root already belongs to.
					scene = new Scene(root);
				}
				currentStage.setScene(scene);
			} else if (popup != null) {
				((Pane) root).getChildren().setAll(new ClippedContainer(getNode()));
			}
			getContributionAdapter().addRootContributions();
		}
	}

	public static String getMainCss() {
		if (mainCss == null) {
			mainCss = WorkbenchWindow.class.getClassLoader().getResource("fxml/maintheme.css").toString();
		}
		return mainCss;
	}

	@Override
	public void refresh() {
		getNode();
		// A zero target size makes resize() keep the window's current size. The target location is
		// kept.
		targetBounds.setSize(0, 0);
	}

	@Override
	public boolean isVisible() {
		Window window = getWindow();
		if (window != null && window.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens this window/view. If it is already showing, it is refreshed and brought to front;
	 * otherwise the given stage is reused or a new stage is created.
	 *
	 */
	public void open(Stage existingStage, Node anchor) {
		FXRunner.run(() -> {
			if (stage != null && stage.isShowing()) {
				refresh();
				stage.toFront();
			} else {
				// not necessary to calculate for every refresh
				String windowId = fxmlURL != null ? FileUtil.getFileName(fxmlURL)
						: ContributionManager.getDefault().getWindowId(this.getClass());
				WindowContribution contrib = ContributionManager.getDefault().windows.get(windowId);

				// Unknown contribution types fall back to DECORATED.
				type = StageStyle.DECORATED;
				if (contrib != null) {
					if ("utility".equals(contrib.type)) {
						type = StageStyle.UTILITY;
					}
					if ("undecorated".equals(contrib.type)) {
						type = StageStyle.UNDECORATED;
					}
					if ("transparent".equals(contrib.type)) {
						type = StageStyle.TRANSPARENT;
					}
					if (contrib.titleKey != null) {
						setTitle(new I18NContributedKey(contrib.titleKey));
					}
				}

				boolean modal = contrib != null ? contrib.modal : false;
				// Combined with |=, so once resizing has been enabled it stays enabled.
				this.resize |= contrib != null ? contrib.resize : false;
				this.notCentering = contrib != null ? contrib.notCentering : false;
				this.moverId = contrib != null ? contrib.mover : null;

				if (anchor != null) {
					try {
						// Throws NullPointerException when the anchor has no scene; the main
						// window then becomes the owner.
						owner = (WorkbenchWindow) anchor.getScene().getRoot().getProperties()
								.get(WorkbenchWindow.class);
					} catch (NullPointerException e) {
						// ignore, probably root-anchor
						owner = WindowsManager.getDefault().mainWindow;
					}
					// The anchor position is used only when no target location is set yet and
					// centering is off.
					if (targetBounds.isAtOrigin() && notCentering) {
						Bounds p = anchor.localToScreen(anchor.getBoundsInLocal());
						if (p != null) {
							targetBounds.setLocation((int) p.getMinX(), (int) p.getMinY());
						}
					}
				}

				if (existingStage != null) {
					stage = existingStage;
				} else {
					stage = new Stage();
					// Only stages created here drop themselves when hidden, so every later open
					// builds a fresh stage. A passed-in stage does not get this listener.
					stage.showingProperty().addListener((ChangeListener<Boolean>) (observable, was, shows) -> {
						if (shows == false) {
							stage = null;
							window.invalidate();
						}
					});
				}
				window.invalidate();
				if (owner != null) {
					assert owner.getWindow() != null : "should have an owner stage or popup";
					// initOwner and initStyle must run before the first show. The owner must
					// already have a stage or popup.
					stage.initOwner(owner.getWindow());
				}
				if (title != null) {
					stage.titleProperty().bind(title.text());
				}
				if (type == StageStyle.UTILITY) {
					stage.initStyle(StageStyle.UTILITY);
					if (!resize) {
						stage.setResizable(false);
					}
				} else if (type == StageStyle.UNDECORATED) {
					stage.initStyle(StageStyle.UNDECORATED);
					if (titleLabel != null) {
						if (title != null) {
							titleLabel.textProperty().bind(title.text());
						}
					}
				} else if (type == StageStyle.TRANSPARENT) {
					stage.initStyle(StageStyle.TRANSPARENT);
				} else {
					List<Image> icons = new LinkedList<>();
					try {
						icons.add(loadImage("icons/evbenia_16.gif"));
						icons.add(loadImage("icons/evbenia_32.gif"));
						icons.add(loadImage("icons/evbenia_48.gif"));
						icons.add(loadImage("icons/evbenia_64.gif"));
						icons.add(loadImage("icons/evbenia_128.gif"));
						// Icons are set only if all five load; one missing resource leaves the
						// stage without icons.
						stage.getIcons().setAll(icons);
					} catch (IOException | NullPointerException e) {
						// missing icons
						e.printStackTrace();
					}
				}
				createContent();
				if (modal) {
					try {
						// A reused stage may already have been shown, and then the modality stays
						// as it was.
						stage.initModality(Modality.APPLICATION_MODAL);
					} catch (IllegalStateException e) {
						if (!"Cannot set modality once stage has been set visible".equals(e.getMessage())) {
							throw e;
						}
					}
				}
				try {
					stage.getScene().getRoot().getProperties().put("anchorNode", anchor);
					stage.show();
					stage.toFront();
					// opened() is deferred so the window has been laid out, and it runs only if
					// the window is still showing.
					FXRunner.runLater(() -> {
						Window shownWindow = getWindow();
						if (shownWindow != null && shownWindow.isShowing()) {
							opened();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, true, existingStage != null);
	}

	private Image loadImage(final String url) throws IOException {
		InputStream is = null;
		try {
			is = this.getClass().getClassLoader().getResource(url).openStream();
			return new Image(is);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Opens this window as popup at the screen position of the owner node.
	 *
	 * @param ownerNode the node the popup belongs to
	 * @param autoHide whether the popup hides automatically
	 */
	public void openAsPopup(Node ownerNode, boolean autoHide) {
		// The owner node must be in a showing scene; otherwise localToScreen returns null.
		Bounds p = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
		openAsPopup(ownerNode, autoHide, p.getMinX(), p.getMinY());
	}

	public void openAsPopup(Node ownerNode, boolean autoHide, double anchorX, double anchorY) {
		Window currentWindow = getWindow();
		// An already showing popup is only moved to the new anchor.
		if (currentWindow != null && currentWindow.isShowing()) {
			Rectangle bnds = getWindowBounds();
			bnds.setLocation((int) anchorX, (int) anchorY);
			setWindowBounds(bnds);
			return;
		}
		// not necessary to calculate for every show/refresh
		String windowId = fxmlURL != null ? FileUtil.getFileName(fxmlURL)
				: ContributionManager.getDefault().getWindowId(this.getClass());
		WindowContribution contrib = ContributionManager.getDefault().windows.get(windowId);
		this.resize |= contrib != null ? contrib.resize : false;

		popup = new Popup();
		popup.showingProperty().addListener((ChangeListener<Boolean>) (observable, was, shows) -> {
			if (shows == false) {
				// A popup hidden by auto-hide still runs close(); when close() already ran, popup
				// is null.
				if (popup != null) {
					close(); // only if not closed yet
				}
				popup = null;
				window.invalidate();
			}
		});

		// Popups are placed at the anchor and never centered.
		notCentering = true;
		window.invalidate();

		if (autoHide) {
			popup.setAutoHide(true);
			// The press that hides the popup still reaches its target.
			popup.setConsumeAutoHidingEvents(false);

			addAutoHideListener(ownerNode);
		}
		createContent();

		FXRunner.runLater(() -> {
			Popup shownPopup = popup;
			if (shownPopup != null) {
				if (autoHide)
					shownPopup.show(ownerNode, anchorX, anchorY);
				else
					shownPopup.show(ownerNode.getScene().getWindow(), anchorX, anchorY);

				shownPopup.getScene().getRoot().getProperties().put(WorkbenchWindow.class, this);
				FXRunner.runLater(() -> {
					Window shownWindow = getWindow();
					if (shownWindow != null && shownWindow.isShowing()) {
						opened();
					}
				});
			}
		});
	}

	private void addAutoHideListener(Node ownerNode) {
		ownerNode.addEventFilter(MouseEvent.MOUSE_PRESSED, autoHideListener = new AutoHideListener(ownerNode));
	}

	/**
	 * Will be called after an window has been opened.
	 * Positions the window, installs resize and move handling for undecorated windows
	 * and popups, and notifies the opened listener.
	 *
	 */
	protected void opened() {
		// A window manager may give a new stage another size than its content's (e.g. 200 x 200
		// for a utility stage), so the first opening sizes the stage to its scene again.
		if (firstTimeOpening && stage != null)
			stage.sizeToScene();
		positionIntoMonitor();
		firstTimeOpening = false;
		// Resize and move helpers are installed only for undecorated stages and popups, and only
		// once each.
		if ( (stage != null && type == StageStyle.UNDECORATED) || (popup != null)) {
			Parent sceneRoot = getScene().getRoot();
			if (resize && sceneRoot instanceof Region && resizer == null) {
				resizer = ResizeHelper.addResizeListener(((Region) sceneRoot), sceneRoot.minWidth(-1),
						sceneRoot.minHeight(-1));
			}
			// The node with the contributed mover id takes precedence over the first node with
			// style class window-mover.
			if (moverNode == null) {
				// a specific node for move actions is defined as host by the contributed mover id
				if (moverId != null) {
					moverNode = getScene().getRoot().lookup("#" + moverId);
				}

				// a general node for move actions is defined as host by style class = window-mover
				if (moverNode == null) {
					moverNode = getScene().getRoot().lookup(".window-mover");
				}

				if (moverNode != null) {
					// if root should act as move host we must not add move listener to prevent
					// node will not process mouse events anymore
					if (moverNode == sceneRoot && resizer != null) {
						resizer.moveAllowed = true;
					} else {
						MoveHelper.addMoveListener(moverNode);
					}
				}
			}
		}

		notifyOpened();
	}

	/**
	 * Calculate position of a new window to fit into a monitor.
	 * <p>
	 * Presumes: target bounds set before
	 *
	 */
	public void positionIntoMonitor() {
		Rectangle bnds = resize();
		setWindowBounds(bnds);
	}

	public void close() {
		// canClose() can veto. aboutToClose() runs before the auto-hide filter is removed and the
		// manager closes the window.
		if (!isDisposed() && canClose()) {
			aboutToClose();
			if (autoHideListener != null)
				autoHideListener.remove();
			WindowsManager.getDefault().doCloseWindow(this);
		}
	}

	protected boolean canClose() {
		return true;
	}

	protected void aboutToClose() {
	}

	/**
	 * Closes this window/view.
	 */
	public void doClose() {
		if (!isDisposed()) {
			// Hidden later on the FX thread; failures are ignored, for example when the node has
			// no scene any more.
			FXRunner.runLater(() -> {
				try {
					if (root != null) {
						getNode().getScene().getWindow().hide();
					}
				} catch (Exception e) {
					// ignore
				}
			});
		}
	}

	public boolean isDisposed() {
		if (getWindow() == null)
			return true;
		return false;
	}

	public Window getWindow() {
		return window.get();
	}

	private void reconnectCloseListeners(Window w) {
		// Runs only when the resolved window changes, so showing listeners and handlers are
		// attached once per window.
		if (w != oldWindow) {
			for (ChangeListener<Boolean> listener : showingListeners) {
				w.showingProperty().addListener(listener);
			}
			if (onCloseRequestHandler == null) {
				onCloseRequestHandler = getOnCloseRequestHandler();
			}
			w.setOnCloseRequest(onCloseRequestHandler);

			// Saves the last bounds while hiding, so the next open can reuse size and location
			// through targetBounds.
			w.setOnHiding((e) -> {
				targetBounds.setBounds(getWindowBounds());
			});
			oldWindow = w;
		}
	}

	/**
	 * Subclasses may overwrite this method to get a more special handler.
	 *
	 * @return the handler for close requests of the window
	 */
	protected EventHandler<WindowEvent> getOnCloseRequestHandler() {
		// The close request is always consumed, and close() runs on a new thread. The window is
		// hidden only via close(), so canClose() can veto it.
		return e -> {
			ExecutionEngine.runInNewThread(() -> {
				close();
			});
			e.consume(); // the window is closed via close() instead
		};
	}

	public void addShowingListener(ChangeListener<Boolean> listener) {
		// A listener is added only once. It goes on the current window now, and later windows get
		// it in reconnectCloseListeners().
		if (showingListeners.add(listener)) {
			Window window = getWindow();
			if (window != null) {
				window.showingProperty().addListener(listener);
			}
		}
	}

	public void removeShowingListener(ChangeListener<Boolean> listener) {
		showingListeners.remove(listener);
		Window window = getWindow();
		if (window != null) {
			window.showingProperty().removeListener(listener);
		}
	}

	/**
	 * Calls within one pulse are merged into a single deferred run. The last opening area wins,
	 * and closing clears only the same area. Example: schedule(A, true) then schedule(B, false)
	 * still opens for A.
	 */
	public void schedule(IActivatable area, boolean opening) {
		if (opening) {
			this.area = area;
		} else {
			if (this.area == area) {
				this.area = null;
			}
		}
		if (!scheduled) {
			scheduled = true;
			FXRunner.runLater(() -> {
				if (this.area != null) {
					reconnect(this.area);
					open(null, null);
				} else {
					close();
				}
				this.area = null;
				scheduled = false;
			});
		}
	}

	/**
	 * Prepare the reconnect. Subclasses may override; returns true by default.
	 *
	 * @param ctx the job context
	 * @return true
	 */
	public boolean reconnect(JobContext ctx) {
		return true;
	}

	/**
	 * Called by {@code #schedule(IActivatable, boolean)} with the scheduled area before
	 * the window is opened. Subclasses may override.
	 *
	 * @param area the area to reconnect to
	 */
	public void reconnect(IActivatable area) {
	}

	/**
	 * Sets a listener that will be notified once, when
	 * the window from this class has been opened next.
	 *
	 * @param listener
	 */
	public void addOpenedListener(Consumer<WorkbenchWindow> listener) {
		// Replaces any previous listener; notifyOpened() clears it after one call.
		this.openedListener = listener;
	}

	private void notifyOpened() {
		if (openedListener != null)
			openedListener.accept(this);
		openedListener = null;
	}

	/**
	 * Returns the bounds of the current window or a copy of the target bounds if no window exists.
	 *
	 * @return current bounds or default
	 */
	public Rectangle getWindowBounds() {
		Window window = getWindow();
		return window != null ? getBounds(window) :
				targetBounds != null ? targetBounds.getCopy() :
						new Rectangle();
	}

	public boolean isEmpty() {
		if (targetBounds != null && targetBounds.isEmpty())
			return true;
		return false;
	}

	public static Rectangle getBounds(final Window window) {
		return window != null ?
				new Rectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight()) :
				null;
	}

	/**
	 * Change window bounds
	 *
	 * @param bnds
	 */
	public void setWindowBounds(Rectangle bnds) {
		// Stored even without a window, so the next open uses these bounds.
		targetBounds.setBounds(bnds);
		Window window = getWindow();
		if (window != null) {
			// may be, that somebody close the window meanwhile
			window.setX(bnds.x);
			window.setY(bnds.y);
			window.setWidth(bnds.width);
			window.setHeight(bnds.height);
		}
	}

	protected Rectangle resize() {
		Rectangle bnds = getWindowBounds();
		// A non-empty target size and a target location off the origin override the current
		// bounds. Centering over the owner or main window happens on the first opening, or when
		// the window no longer overlaps its parent.
		if (!targetBounds.isEmpty()) {
			bnds.setSize(targetBounds.getSize());
		}
		if (!targetBounds.isAtOrigin()) {
			bnds.setLocation(targetBounds.getLocation());
		}
		if (!notCentering) {
			Window parent = owner != null ? owner.getWindow() :
					WindowsManager.getDefault().mainWindow.getWindow();
			Rectangle pBnds = getBounds(parent);
			if (firstTimeOpening || (pBnds != null && pBnds.getIntersection(bnds).isEmpty())) {
				bnds.center(pBnds);
			}
		}
		this.fitIntoMonitor(bnds);
		return bnds;
	}

	private Screen getWindowScreen() {
		Window window = getWindow();
		Point ctr = window != null ?
				new Rectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight()).getCenter()
				: new Point();
		// Picks the screen under the window centre. Before a window exists the centre is (0,0),
		// and the screen containing the origin is the fallback.
		ObservableList<Screen> screens = Screen.getScreensForRectangle(ctr.x, ctr.y, 1, 1);
		if (screens.isEmpty()) {
			screens = Screen.getScreensForRectangle(0, 0, 1, 1);
		}
		return screens.get(0);
	}

	/**
	 * Resize and position a window that it fits into monitor
	 *
	 * @param bnds
	 */
	public void fitIntoMonitor(Rectangle bnds) {
		// Keeps a 10 pixel margin inside the screen. Example with a screen spanning x 0..1920:
		// x=100 and width 2000 is moved by 1920-2100-10 = -190 to x=-90, then shrunk by 100 to
		// width 1900 at x=10.
		Rectangle monitor = new Rectangle(getWindowScreen().getBounds());
		if (bnds.x < monitor.x) {
			bnds.x = monitor.x + 10;
			if (bnds.right() > monitor.right()) {
				bnds.width -= bnds.right() - monitor.right() + 10;
			}
		} else {
			int right = bnds.right();
			if (right > monitor.right()) {
				bnds.translate(monitor.right() - right - 10, 0);
			}
			if (bnds.x < monitor.x) {
				bnds.width -= (monitor.x - bnds.x) + 10;
				bnds.x = monitor.x + 10;
			}
		}
		if (bnds.y < monitor.y) {
			bnds.y = monitor.y + 10;
			if (bnds.bottom() > monitor.bottom()) {
				bnds.height -= bnds.bottom() - monitor.bottom() + 10;
			}
		} else {
			int bottom = bnds.bottom();
			if (bottom > monitor.bottom()) {
				bnds.translate(0, monitor.bottom() - bottom - 10);
			}
			if (bnds.y < monitor.y) {
				bnds.height -= (monitor.y - bnds.y) + 10;
				bnds.y = monitor.y + 10;
			}
		}
	}

	public void fitOptimalSize() {
		Region rootNode = getRegion();
		rootNode.autosize();
		// Includes layout offset and translation of the root, not only its width.
		targetBounds.width = (int) (rootNode.getLayoutX() + rootNode.getTranslateX()
				+ rootNode.getLayoutBounds().getWidth());
		targetBounds.height = (int) (rootNode.getLayoutY() + rootNode.getTranslateY()
				+ rootNode.getLayoutBounds().getHeight());
		positionIntoMonitor();
	}

	/**
	 * Closes the window when the owner node is pressed, except for a secondary click.
	 */
	private class AutoHideListener implements EventHandler<MouseEvent> {
		Node ownerNode;

		AutoHideListener(Node ownerNode) {
			this.ownerNode = ownerNode;
		}

		@Override
		public void handle(MouseEvent e) {
			// The filter removes itself on the first press; a secondary press leaves the window
			// open.
			remove();
			if (e.getButton() != MouseButton.SECONDARY) {
				WorkbenchWindow.this.close();
			}
		}

		public void remove() {
			ownerNode.removeEventFilter(MouseEvent.MOUSE_PRESSED, this);
			WorkbenchWindow.this.autoHideListener = null;
		}
	}
}
