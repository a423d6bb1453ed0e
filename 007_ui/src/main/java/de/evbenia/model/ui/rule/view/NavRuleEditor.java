/*
 * Shows a rule as a row of styled text segments in a popup editor window with a drawn caret, and
 * turns keys and clicks into calls on a NavRuleController. The controller pushes partition lists
 * through textFlowRefresher and caret offsets through adjustCaret once initialize has bound them,
 * so initialize must run before the window opens. Opening also opens the shared proposal dialog
 * and adds a mouse-press filter to each owner window up the chain; aboutToClose removes both
 * again. While that dialog is visible and bound to the same controller, key presses go to it
 * instead.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.EditorWindow;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ui.jobs.OpenNavRuleProposalDialogJob;
import de.evbenia.model.ui.rule.control.NavRuleController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

public class NavRuleEditor extends EditorWindow {

	
	private NavRuleController controller;
	private double minWidth;

	/**
	 * Associated {@link NavRuleField}.
	 */
	public final NavRuleField<?> field;	
	
	@FXML private TextFlow textFlow;
	@FXML private Rectangle caret;

	/**
	 * When the proposal dialog stops showing while this editor is still visible, focus goes back
	 * to the owner window and then to the text flow, so typing continues here.
	 */
	private final ChangeListener<Boolean> proposalsClosingListener = (observable,oldValue,showing) -> {
		if (isVisible() && ! showing) {
			((Popup)getWindow()).getOwnerWindow().requestFocus();
			textFlow.requestFocus();
		}
	};
	

	/**
	 * Replaces all children of the flow on the FX thread: each partition becomes one Text whose id
	 * is set to its color name when that name is not empty, and a partition with an error is
	 * underlined and gets a tooltip. An empty list clears the flow.
	 */
	Consumer<List<RulePartition>> textFlowRefresher = partitions -> {
		FXRunner.run(()->{
			List<Text> sections = new ArrayList<>();
			Text text = null;
			for (RulePartition p : partitions) {
				text = new Text(p.getText());
				String colorName = p.getColorName();
				if (! colorName.isEmpty()) {
					text.setId(colorName);
				}
				if (p.error != null) {
					text.setUnderline(true);
					Tooltip.install(text, EditSupport.createTooltip(p.error));
				}
				sections.add(text);
			}
			textFlow.getChildren().setAll(sections);
			textFlow.requestFocus();
		});
	};
	
	/**
	 * Mouse-press filter placed on the owner windows; a press outside the text flow's screen
	 * bounds closes the editor and is consumed so the owner does not also act on it. If the flow
	 * has no screen bounds, every press closes.
	 */
	private EventHandler<MouseEvent> closeListener =  new EventHandler<MouseEvent>() {
	
		@Override
	    public void handle(MouseEvent event) {
			Bounds tBounds = getNode().localToScreen(textFlow.getBoundsInLocal());
			boolean contained = false;
			contained = (tBounds != null) && tBounds.contains(event.getScreenX(), event.getScreenY());
			if (! contained) {
				close();
				event.consume();
			}
	    }
	};

	
	public NavRuleEditor(NavRuleField<?> field) {
		this.field = field;
		// The base auto-hide is off; closing on outside presses is done by closeListener instead.
		autoHide = false;
	}


	public void initialize(NavRuleController controller) {
		getNode();
		this.controller = controller;
		controller.bindPartitions(textFlowRefresher);
		controller.bindCaretAdjuster(pos->adjustCaret(pos));
		// Committing applies the controller's pending edit.
		onCommit = (o)->controller.applyEdit();
	}
	
	protected void setMinWidth(double minWidth) {
		this.minWidth = minWidth;
	}

	
	protected void initializeContent() {
		textFlow.setOnKeyPressed(e -> {
			handleKeyPressed(e);
		});
		textFlow.setOnKeyTyped(e -> {
			handleKeyTypedEvent(e);
		});
		textFlow.setOnMousePressed(e -> {
			handleMousePressedEvent();
		});
		textFlow.setOnMouseClicked(e -> {
			handleMouseClickedEvent(e);
		});
	}

	@Override
	protected void opened() {
		super.opened();
		openProposalDialog();
		// Deferred to a later pulse; the last click is turned from screen into text-flow
		// coordinates, the padding is removed, and the partition under that point is selected.
		FXRunner.runLater(() -> {
			if (lastClick != null) {
				try {
					lastClick = textFlow.screenToLocal(lastClick);
					Insets p = textFlow.getPadding();
					double x = lastClick.getX() - p.getLeft();
					double y = lastClick.getY() - p.getTop();
					int offset = getOffset(x, y);
					controller.selectPartition(offset);
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});
		
		hookAutoHiding();
	}

	private void openProposalDialog() {
		JobContext ctx = new JobContext(controller);
		ctx.anchor = getNode();
		OpenNavRuleProposalDialogJob.COMMAND.execute(ctx);
		NavRuleProposalDialog proposalDialog = OpenNavRuleProposalDialogJob.getDialog();
		proposalDialog.addShowingListener(proposalsClosingListener);
		proposalDialog.onCommit = (o)-> close();
	}

	private void updateProposalDialog() {
		NavRuleProposalDialog proposalDialog = OpenNavRuleProposalDialogJob.getDialog();
		if (proposalDialog.isVisible()) {
			proposalDialog.setController(controller);
		}
	}

	protected void aboutToClose() {
		OpenNavRuleProposalDialogJob.getDialog().removeShowingListener(proposalsClosingListener);
		OpenNavRuleProposalDialogJob.closeDialog();
		unhookAutoHiding();
	}

	/**
	 * Height is taken for minWidth, then width for that height, and the width never goes below
	 * minWidth; for example minWidth 200 with a preferred width of 150 gives 200.
	 */
	protected void setOptimalSize() {
		Region root = getRegion();
		double h = root.prefHeight(minWidth);
		double w = root.prefWidth(h);
		root.setPrefWidth(Math.max(minWidth,w));
		root.setPrefHeight(h);
		getScene().getWindow().sizeToScene();
		// The target bounds follow the resized window before the final bounds are set.
		targetBounds.setSize(getWindowBounds().getSize());
		setWindowBounds(resize());
	}

	protected void setInitialValue(String initialText) {
	}

	protected Object getValueToCommit() {
		return null;
	}
	
	/**
	 * caretShape gives the caret path in content coordinates, so the padding is added to place the
	 * caret rectangle over the text.
	 */
	private void adjustCaret(int offset) {
		PathElement[] shape = textFlow.caretShape(offset, true);
		Bounds bnds = new Path(shape).getBoundsInParent();
		Insets padding = textFlow.getPadding();
		caret.resizeRelocate(bnds.getMinX() + padding.getLeft(), bnds.getMinY() + padding.getTop(), bnds.getWidth(), bnds.getHeight());
	}
	
	private void handleMousePressedEvent() {
		textFlow.requestFocus();
	}
	
	private void handleMouseClickedEvent(MouseEvent e) {
		updateProposalDialog();
		if (e.getTarget() instanceof Text) {
			// Padding is removed before the hit test, as in opened.
			double x = e.getX() - textFlow.getPadding().getLeft();
			double y = e.getY() - textFlow.getPadding().getTop();
			controller.selectPartition(getOffset(x, y));
		}
		else if (e.getTarget() instanceof TextFlow) {
			// A click on the empty flow area at or left of the left padding moves to offset 0;
			// anywhere else passes Integer.MAX_VALUE.
			controller.setOffset((e.getX() <= textFlow.getPadding().getLeft()) ? 0 : Integer.MAX_VALUE);
		}
		e.consume();
	}

	
	private void handleKeyPressed(KeyEvent e) {
		NavRuleProposalDialog proposalDialog = OpenNavRuleProposalDialogJob.getDialog();
		// While the proposal dialog is visible and bound to this same controller, it handles the
		// keys instead of this editor, so no key acts twice.
		if (proposalDialog.isController(controller) && proposalDialog.isVisible()) {
			proposalDialog.handleKeyPressedEvent(e);
			return;
		}
		
		switch (e.getCode()) {
			case ENTER:
				if (e.isShortcutDown()) {
					close();
				}
			case ESCAPE:
				if (! proposalDialog.isVisible()) {
					close();
				}
				break;
			case BACK_SPACE:
			case DELETE:
				// True deletes backwards for BACK_SPACE, false forwards for DELETE.
				controller.deletePartition(e.getCode() == KeyCode.BACK_SPACE);
				break;
			case SPACE:
				// Shortcut+Space opens proposals only while they are hidden.
				if (e.isShortcutDown() && ! proposalDialog.isVisible()) {
					openProposalDialog();
				}
				break;
			case LEFT:
				controller.moveLeft();
				break;
			case RIGHT:
				controller.moveRight();
				break;
			default:
				break;
		}
		// Every key reaching the switch is consumed, including those with no action.
		e.consume();
	}

	private void handleKeyTypedEvent(KeyEvent e) {
		controller.handleKey(e);
	}

	private int getOffset(double x, double y) {
		return textFlow.hitTest(new Point2D(x, y)).getCharIndex();
	}


	/**
	 * Returns the left padding and the top padding cut to an int, plus half the first segment's
	 * height when middle is set; padding left 4, top 3.5 and a segment 16 high give {4, 11}.
	 */
	public double[] getTextOffset(boolean middle) {
		double midOffset = 0.0d;
		if (middle && ! textFlow.getChildren().isEmpty()) {
			midOffset = ((Text)textFlow.getChildren().get(0)).getBoundsInLocal().getHeight() / 2;
		}
		return new double[] {
				textFlow.getPadding().getLeft(),
				(int)textFlow.getPadding().getTop() + midOffset
		};
	}
	
	/**
	 * Walks from this window through each owner (owner window of a popup, owner of a stage) until
	 * none is left; this window itself gets no filter.
	 */
	private void hookAutoHiding() {
        Window stepper = getWindow();
        while (stepper != null) {
            Window parent = null;
            if(stepper instanceof PopupWindow) {
                parent = ((PopupWindow)stepper).getOwnerWindow();
            }
            else if(stepper instanceof Stage) {
                parent = ((Stage)stepper).getOwner();
            }
            if (parent == null) {
                break;
            }
            parent.addEventFilter(MouseEvent.MOUSE_PRESSED, closeListener);
            stepper = parent;
        }			
	}
	
	
	/**
	 * Repeats the same walk so that exactly the windows given the filter lose it.
	 */
	private void unhookAutoHiding() {
        Window stepper = getWindow();
        while (stepper != null) {
            Window parent = null;
            if(stepper instanceof PopupWindow) {
                parent = ((PopupWindow)stepper).getOwnerWindow();
            }
            else if(stepper instanceof Stage) {
                parent = ((Stage)stepper).getOwner();
            }
            if (parent == null) {
                break;
            }
            parent.removeEventFilter(MouseEvent.MOUSE_PRESSED, closeListener);
            stepper = parent;
        }			
	}

}
