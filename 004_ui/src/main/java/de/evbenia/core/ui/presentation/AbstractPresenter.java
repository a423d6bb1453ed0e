package de.evbenia.core.ui.presentation;

import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * A presenter owns a node tree, loaded lazily from its FXML with the presenter as controller. The root
 * node carries the presenter under the key {@link IPresenter}.class.
 */
public abstract class AbstractPresenter implements IPresenter {

	/** The root of the node tree, <code>null</code> until loaded. */
	public Node root;

	/**
	 * Class path of the FXML file; <code>null</code> means the file named like the class (see
	 * {@link FxmlLoadHelper#getFxmlUrl(Class)}).
	 */
	protected String fxmlURL;

	private ContributionAdapter adapter;

	protected AbstractPresenter(String fxmlURL) {
		this.fxmlURL = fxmlURL;
	}

	protected AbstractPresenter(Node root) {
		this.root = root;
		if (root != null) {
			root.getProperties().put(IPresenter.class, this);
		}
	}

	/**
	 * Returns the root node, loading the FXML and initializing the content on the first call.
	 */
	public Node getNode() {
		if (root == null) {
			setRoot(FxmlLoadHelper.loadFxml(fxmlURL != null ? getClass().getClassLoader().getResource(fxmlURL)
					: FxmlLoadHelper.getFxmlUrl(getClass()), this));
		}
		return root;
	}

	/**
	 * Builds the node tree from a template with this presenter as controller and initializes the content.
	 */
	protected void createRootNode(FxmlLoadHelper.SubTree template) {
		setRoot(FxmlLoadHelper.loadFxml(template, this));
	}

	private void setRoot(Node node) {
		root = node;
		root.getProperties().put(IPresenter.class, this);
		initializeContent();
	}

	/**
	 * Called once the node tree exists and the fx:id fields are set.
	 */
	protected void initializeContent() {
	}

	public Region getRegion() {
		return (Region) getNode();
	}

	/**
	 * @return the root node as pane or <code>null</code> if it is none
	 */
	public Pane getPane() {
		Node node = getNode();
		return node instanceof Pane ? (Pane) node : null;
	}

	public Scene getScene() {
		return getNode().getScene();
	}

	/**
	 * Builds the content.
	 */
	protected void createContent() {
		getNode();
	}

	/**
	 * Brings the content up to date.
	 */
	public void refresh() {
		getNode();
	}

	/**
	 * @return true if the node tree is part of a showing window
	 */
	public boolean isVisible() {
		Scene scene = root != null ? root.getScene() : null;
		Window window = scene != null ? scene.getWindow() : null;
		return window != null && window.isShowing();
	}

	/**
	 * @return the adapter connecting the contributions to the current node tree
	 */
	public ContributionAdapter getContributionAdapter() {
		if (adapter == null || adapter.root != getNode()) {
			adapter = new ContributionAdapter(getNode());
		}
		return adapter;
	}

	/**
	 * Sizes the region to its preferred size, on the FX thread.
	 *
	 * @param r the region
	 * @param sizeWindow whether its window shall also fit its content
	 */
	public static void fitToPreferredSize(Region r, boolean sizeWindow) {
		FXRunner.runUIorLater(() -> {
			r.autosize();
			Scene scene = r.getScene();
			if (sizeWindow && scene != null && scene.getWindow() != null) {
				scene.getWindow().sizeToScene();
			}
		});
	}
}
