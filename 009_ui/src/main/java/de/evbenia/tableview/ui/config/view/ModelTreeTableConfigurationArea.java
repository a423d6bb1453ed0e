/*
 * Configuration panel above a tree table that holds one ColumnsPerTypeArea per column container
 * and slides open and shut like a curtain. setTreeStructure binds the panel to the tree's config,
 * opens the curtain and may launch the table config dialog when no line rules exist yet. The
 * node's managed flag acts as the shown state and is copied into every registered toggle property.
 * While config mode is on, extra columns are added in a background thread; leaving config mode
 * closes the curtain. Undo manager registration follows window activation and mouse presses.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.jobs.OpenTableConfigDialogJob;
import de.evbenia.tableview.ui.table.TreeStructure;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ModelTreeTableConfigurationArea extends AbstractPresenter {

	public ModelTreeTableConfigurationArea() {
		super("fxml/tableview/config/column-config-area.fxml");
	}

	@FXML
	private VBox columnsPerTypes;

	private TreeStructure tree;

	/**
	 * Horizontal scroll offset. Each container's column cells are shifted left by this amount, so
	 * 120 gives translateX -120.
	 */
	public DoubleProperty hOffset = new SimpleDoubleProperty();

	private TwoParamFunction<ColumnsContainerFacade, Node, Boolean> nodeMapper = (c, n) -> c == n.getProperties()
			.get(DynamicJobContext.ELEMENT_KEY);

	private Function<ColumnsContainerFacade, Node> nodeFactory = container -> {

		ColumnsPerTypeArea area = new ColumnsPerTypeArea(container);
		Node node = area.getNode();

		InvalidationListener offsetListener = h -> {
			area.columnConfigCells.setTranslateX(-hOffset.get());
		};
		// Keeping the strong listener in the node's properties keeps the weak wrapper alive as
		// long as the node, while hOffset holds only a weak reference.
		node.getProperties().put("hOffsetListener", offsetListener);
		BindUtils.addAndRunListener(hOffset, new WeakInvalidationListener(offsetListener));

		return node;
	};

	/**
	 * External properties that are kept equal to this panel's managed state.
	 */
	Set<BooleanProperty> toggleProps = new HashSet<>();

	private ChangeListener<Boolean> toggleListener = (o, w, is) -> {
		for (BooleanProperty toggled : toggleProps) {
			toggled.set(is);
		}
	};

	public void setTreeStructure(TreeStructure tree) {
		this.tree = tree;

		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, tree.config);
		getNode().getProperties().put(IElementManager.class, tree.config);

		ListBinding.bindFx(tree.config.containers, columnsPerTypes.getChildren(), nodeFactory, nodeMapper);

		// This runs only when the line rules are empty apart from a new entry. In that case the
		// panel enters config mode and opens the curtain, and if setSingleRootRuleType returns
		// false, the config dialog opens with this node as anchor.
		if (tree.config.lineRules.isEmptyExceptNew()) {
			tree.config.setInConfigMode(true);
			showCurtain(true);
			if (!tree.config.setSingleRootRuleType()) {
				JobContext ctx = new JobContext(null);
				ctx.anchor = getNode();
				OpenTableConfigDialogJob.COMMAND.execute(ctx);
			}
		}

		// The undo manager is registered on mouse press only when the description's protector
		// enables editing.
		if (tree.config.desc.getProtector().isEditEnabled()) {
			getNode().addEventFilter(MouseEvent.MOUSE_PRESSED,
					e -> {
						tree.config.registerUndoManager();
					});
		}

	}

	/**
	 * Register/Unregister undo manager according to this windows visibility state.
	 */
	public void activated(boolean active) {
		// Activation registers the undo manager only in config mode, while deactivation always
		// unregisters it.
		if (active && tree.config.isInConfigMode()) {
			tree.config.registerUndoManager();
		} else if (!active)
			tree.config.unregisterUndoManager();
	}

	@Override
	protected void initializeContent() {
		BooleanProperty vis = getNode().managedProperty();
		vis.addListener(toggleListener);
		// The listener is added before the flag is set, so a change from true to false also
		// reaches the registered toggles.
		vis.set(false);
	}

	public void bindConfigToggle(BooleanProperty toggled, boolean bind) {
		if (bind) {
			toggleProps.add(toggled);
			// A newly bound property immediately takes the current managed state.
			toggleListener.changed(null, null, getNode().isManaged());
		} else
			toggleProps.remove(toggled);
	}

	/**
	 * Holds the latest open or close request. An animation in progress finishes first, and then
	 * the last request is replayed if it differs.
	 */
	boolean request;

	private Transition curtainAnimation;

	private ChangeListener<Boolean> configListener = new ChangeListener<Boolean>() {

		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean w, Boolean showConfig) {
			if (showConfig) {
				addAdditionalColumns();
			} else {
				// The listener removes itself when config mode ends; the next showCurtain(true)
				// adds it again.
				o.removeListener(this);
				showCurtain(false);
			}
		}
	};

	public void showCurtain(boolean open) {

		request = open;
		// While an animation runs, only the request is recorded, and onFinished applies it later.
		if (curtainAnimation != null)
			return;

		if (open) {
			tree.config.inConfigModeProperty.addListener(configListener);
			if (tree.config.isInConfigMode())
				addAdditionalColumns();
		}

		Pane node = getPane();
		// There is nothing to animate when there is no pane or the pane is already in the
		// requested state.
		if (!(node != null && node.isManaged() != open))
			return;

		// Opening makes the pane managed first so that it takes part in layout while it slides in.
		if (open)
			node.setManaged(true);
		double h = node.prefHeight(-1);
		Transition t = new Transition() {
			{
				setCycleDuration(Duration.millis(300));
			}

			@Override
			protected void interpolate(double frac) {
				// With a height of 200, opening moves from -200 at frac 0 through -100 at frac 0.5
				// to 0, and closing moves from 0 to -200.
				double y = open ? -h + frac * h : -frac * h;
				node.setTranslateY(y);
			}
		};

		t.setOnFinished(e -> {
			curtainAnimation = null;
			if (!open) {
				// After closing, the pane leaves layout, the rule scope is cleared and the tree
				// parameters are adapted. After opening, the first container becomes the rule
				// scope.
				node.setManaged(false);
				GeneralRuleObservables.ruleScopeArea.set(null);

				tree.adaptParameters();
			} else {
				List<? extends GeneralRuleObservables.IRuleScopeArea> list = tree.config.containers;
				if (!list.isEmpty()) {
					GeneralRuleObservables.ruleScopeArea.set(list.get(0));
				}
			}
			if (request != open) {
				// The request was set to something differing, apply the last request.
				showCurtain(request);
			}
		});

		curtainAnimation = t;
		t.play();
	}

	private void addAdditionalColumns() {
		// The width passed is the parent's local bounds width cut to an int, and it is read inside
		// the new thread.
		ExecutionEngine.runInNewThread(
				() -> tree.config.addAdditionalColumns((int) getNode().getParent().getBoundsInLocal().getWidth()));
	}
}
