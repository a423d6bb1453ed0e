package de.evbenia.core.ui.jobs;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.IListeningJobContext;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ClassContribution;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.WindowContribution;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.presentation.IConfigurable;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.stage.Window;

/**
 * Job to initiate opening of a dialog.
 *
 */
public class OpenDialogJob extends Job {

	private static final String ACTIVE_VIEW = "ACTIVE_VIEW";
	private static final String CONFIG_MODE = "CONFIG";
	
	/**
	 * This is keyed by the presenter class name. execute() looks entries up by contrib.type, which
	 * is the same string because the class was loaded from it. Entries are never removed here, so
	 * a single dialog is kept for the life of the class.
	 */
	private static final Map<String, WorkbenchWindow> singletonDialogs = new HashMap<>(); 
	 
	/**
	 * The actual command type of this job.
	 */
	public static final CommandType COMMAND = new CommandType(OpenDialogJob.class) {
		
		@Override
		public void initializeContext(JobContext ctx) {
			// ID of the window is provided via params
			if (ctx.params == null) {
				// Without params, no enablement is set for the context.
				Logger.logInternalError(OpenDialogJob.class, "openDialog() job needs the window-id as parameter.", null);
				return;
			}
			
			// the presenter class for the window
			WindowContribution window = ContributionManager.getDefault().windows.get(ctx.params);
			var contrib = (window != null) ? ContributionManager.getDefault().presenters.get(window.presenter) : null;
			Class<?> dialogClass;
			ObjectProperty<IActivatable> areaProperty = null;
			try {
				// A null contrib (unknown window id or presenter) throws NullPointerException here
				// and is reported the same way as an unknown class.
				dialogClass = Class.forName(contrib.type);
			} catch (NullPointerException | ClassNotFoundException e) {
				Logger.logInternalError(OpenDialogJob.class, "dialog id could not be resolved: "+ctx.params, null);
				return;
			}
			
			// targeted area property (may be null)
			try {
				Field field = dialogClass.getField("targetArea");
				@SuppressWarnings("unchecked")
				var fun = (Function<Node, ObjectProperty<IActivatable>>) field.get(null);
				areaProperty = fun.apply(ctx.getAnchor());
				ctx.listeners.add(areaProperty);
			} catch (NoSuchFieldException e) {
				// ok
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// target view class (or null)
			Class<?> targetAreaClass = null;
			try {
				Field field = dialogClass.getField("targetAreaClass");
				targetAreaClass = ((Supplier<Class<?>>) field.get(null)).get();
			} catch (NoSuchFieldException e) {
				// ok
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// reuse or create the single instance of the dialog, if it is declared as single
			WorkbenchWindow dialog = null;
			try {
				Field field = dialogClass.getField("isSingle");
				boolean isSingle = (boolean) field.get(null);
				// The stored instance is reused whenever one exists, even if isSingle is false.
				dialog = singletonDialogs.get(dialogClass.getName());
				if (isSingle && dialog == null) {
					// store reference
					dialog = (WorkbenchWindow) ContributionManager.getDefault().getInstance(dialogClass);
					if (window.position != null) {
						addPositioner(dialog, window.position);
					}
					singletonDialogs.put(dialogClass.getName(), dialog);
				}
			} catch (NoSuchFieldException e) {
				// ok
			} catch (IllegalAccessException e) {
				Logger.logInternalError(OpenDialogJob.class, "cannot access isSingle field in "+dialogClass, e);
			}
			if (dialog != null) {
				prepareToggling(ctx, dialog);
			}
			
			// en-/disable dialog opening based on enablement of target view (if given)
			if (targetAreaClass != null) {
				if (areaProperty != null) {
					Class<?> areaClass = targetAreaClass;
					ChangeListener<IActivatable> areaListener = (observable, oldArea, newArea) -> {
						// Expressions from the previous area are dropped first, so each area
						// change starts from an empty enablement list.
						ctx.enabled.clear();
						if (newArea == null || areaClass == null || !areaClass.isAssignableFrom(newArea.getClass())) {
							ctx.setEnabled(false);
						} else {
							// get additional enablement from within the dialog class
							BooleanExpression prop = null;
							try {
								Field field = dialogClass.getField("enablement");
								var enablement = (Function<IActivatable, BooleanExpression>) field.get(null);
								prop = enablement.apply(newArea);
							} catch (NoSuchFieldException e) {
								// ok
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							if (prop != null) {
								ctx.enabled.add(prop);
							} else {
								ctx.setEnabled(true);
							}
						}
					};
					// the context keeps the strong reference to the listener
					ctx.listeners.add(areaListener);
					// The listener is weak, so it lives only as long as the context keeps the
					// strong reference added just above.
					BindUtils.addAndRunListener(areaProperty, new WeakChangeListener<>(areaListener));
				}
				// Once a target area class is declared, no other enablement rule applies. If there
				// is no area property, the enablement is never set here.
				return;
			}
			
			// get element-based enablement from within the dialog class
			if (ctx instanceof IListeningJobContext) {
				// The same "enablement" field is tried as a BiPredicate first; a
				// ClassCastException falls through to the Supplier form below, while a missing
				// field enables the job and stops.
				try {
					Field field = dialogClass.getField("enablement");
					@SuppressWarnings("unchecked")
					BiPredicate<JobContext, Object> protector = (BiPredicate<JobContext, Object>) field.get(null);
					((IListeningJobContext)ctx).addFocusListener(getElementListener(ctx, protector));
					return;
				} catch (NoSuchFieldException e) {
					// ok
					ctx.setEnabled(true);
					return;
				} catch (ClassCastException e) {
					// continue
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		
			// static enablement is obtained from within the dialog class
			BooleanExpression enablement = null;
			try {
				Field field = dialogClass.getField("enablement");
				enablement = ((Supplier<BooleanExpression>) field.get(null)).get();
			} catch (NoSuchFieldException e) {
				// ok
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (enablement != null) {
				ctx.enabled.add(enablement);
			} else {
				ctx.setEnabled(true);
			}
		}
	};
	
	public OpenDialogJob() {
		sameThread = false;
	}
	
	/**
	 * Creates a focus listener that enables the job context depending on the focused element.
	 * 
	 * @param ctx - job context
	 * @param protector - decides about enablement for the focused element
	 * @return a general purpose focus listener
	 */
	private static ChangeListener<Object> getElementListener(JobContext ctx, BiPredicate<JobContext, Object> protector) {
		return (o, old, element) -> {
			ctx.setEnabled(protector.test(ctx, element));
		};
	}
	
	/**
	 * Creates an observable on the view's active area depending on its window.
	 * @param anchor - anchor node for determining the view's active area
	 * @return an IActivatable observable on the view's active area
	 */
	public static ObjectProperty<IActivatable> getWindowDependentAreaProperty(Node anchor) {
		ObjectProperty<IActivatable> areaProperty = new SimpleObjectProperty<>();
		
		// root pane is only available, when in a scene; we then listen to changes to that scene while it is in a window
		BindUtils.addAndRunListener(anchor.sceneProperty(), new ChangeListener<Scene>() {

			@Override
			public void changed(ObservableValue<? extends Scene> sceneObservable, Scene was, Scene scene) {
				if (scene != null) {
					// This is one-shot: only the first non-null scene, and then its first window,
					// is used. Later moves to another scene or window are not followed.
					sceneObservable.removeListener(this);
					BindUtils.addAndRunListener(scene.windowProperty(), new ChangeListener<Window>() {

						@Override
						public void changed(ObservableValue<? extends Window> windowObservable, Window oldWindow, Window newWindow) {
							if (newWindow != null) {
								windowObservable.removeListener(this);
								var workbenchWindow = (WorkbenchWindow) PropertyUtil.findPropertyValue(anchor, WorkbenchWindow.class);
								if (workbenchWindow instanceof IViewTabWindow) {
									var activeArea = ((IViewTabWindow) workbenchWindow).getActiveArea();
									if (activeArea != null) {
										// The property stays null if the window is not an
										// IViewTabWindow or has no active area.
										areaProperty.bind(activeArea);
									}
								}
							}
						}
					});
				}
			}
		});
		return areaProperty;
	}

	@Override
	public synchronized void execute(JobContext ctx) {
		var windowsMgr = WindowsManager.getDefault();
		
		// the dialog to open
		WorkbenchWindow dialog = (WorkbenchWindow) ctx.data;
		
		// the dialog's presenter
		WindowContribution window =  ContributionManager.getDefault().windows.get(ctx.params);
		var contrib =  (window != null) ? ContributionManager.getDefault().presenters.get(window.presenter) : null;
		if (contrib == null) {
			Logger.logInternalError(this, "cannot open dialog: "+ctx.params+", no corresponding presenter contribution found.", null);
			return;
		}
		
		// if toggleable and already active -> close
		if (dialog == null) {
			dialog = singletonDialogs.get(contrib.type);
		}
		if (dialog != null && ctx.isToggleable) {
			var dialogWindow = dialog.getWindow();
			// A secondary click on an open toggleable dialog does not close it and falls through
			// to reopen or restore it.
			if (dialogWindow != null && dialogWindow.isShowing() && ctx.button != MouseButton.SECONDARY) {
				dialog.close();
				return;
			}
		}
		
		// otherwise open/restore the dialog; each execution runs on its own thread, so a dialog
		// created meanwhile for the same context is taken instead of creating a second one
		synchronized (ctx) {
			if (dialog == null) {
				dialog = (WorkbenchWindow) ctx.data;
			}
			if (dialog == null) {
				dialog = (WorkbenchWindow) ContributionManager.getDefault().getInstance(contrib.type);
				if (window.position != null) {
					addPositioner(dialog, window.position);
				}
			}
			prepareToggling(ctx, dialog);
		}
		WorkbenchWindow initialDialog = dialog;
		// Opening happens off the calling thread. The dialog is copied to an effectively final
		// local so the lambda can capture it.
		ExecutionEngine.runInNewThread(() -> {
			// If reconnecting fails, the toggle is reset and nothing opens.
			if (!initialDialog.reconnect(ctx)) {
				ctx.setToggled(false);
				return;
			}
			
			if ("popup".equals(window.type)) {
				initialDialog.openAsPopup(ctx.getAnchor(), true, ctx.clickedAt.getX(), ctx.clickedAt.getY());
			} else {
				WindowsManager.ReopenTriggers triggers = getCloseTrigger(window, ctx.isToggleable);
				windowsMgr.openWindow(initialDialog, ctx.getAnchor(), triggers);			
			}
		});
	}
	
	/**
	 * Do the toggling of the job context depending on its specification.
	 * 
	 * @param ctx - job context
	 * @param dialog - dialog associated with the job
	 */
	private static void prepareToggling(JobContext ctx, WorkbenchWindow dialog) {
		// ctx.data is set once, so the showing listener is registered only on the first call for a
		// context. Later calls in execute() reuse ctx.data as the dialog.
		if (ctx.isToggleable && ctx.data == null) {
			ctx.data = dialog;
			var listener = (ChangeListener<Boolean>) (observable, oldValue, showing) -> {
				ctx.setToggled(showing);
			};
			dialog.addShowingListener(listener);
			// This runs once at once, so the toggle state matches the dialog's current visibility
			// before any change event.
			listener.changed(null, null, dialog.isVisible());
		}
	}
	
	/**
	 * Adds a listener, that positions the dialog after it is opened using the given position specification.
	 * 
	 * @param dialog - dialog to position
	 * @param position - position specification of the window contribution
	 */
	private static void addPositioner(WorkbenchWindow dialog, String position) {
		dialog.addOpenedListener(openedDialog -> {
			// The position is taken from the active area's node when the dialog opens, not from
			// the job's anchor; without an active area the dialog keeps its place.
			if (GeneralUIObservables.activeArea.get() == null) {
				return;
			}
			Node node = GeneralUIObservables.activeArea.get().getNode();
			Rectangle dBounds = openedDialog.getWindowBounds();
			Bounds nBounds = node.localToScreen(node.getBoundsInLocal());
			if (position.startsWith("top-left")) {
				// For top-left with minX 100 and width 200, "outside" gives x = -100, so the
				// dialog's right edge touches the node's left edge.
				dBounds.x = (int) nBounds.getMinX();
				dBounds.y = (int) nBounds.getMinY();
				if (position.contains("outside")) {
					dBounds.x -= dBounds.width;
				}
			} else if (position.startsWith("top-right")) {
				// For top-right with node maxX 800 and dialog width 200, x = 600. With "outside"
				// it becomes 800, so the dialog's left edge sits on the node's right edge.
				dBounds.x = (int) (nBounds.getMaxX() - dBounds.width);
				dBounds.y = (int) nBounds.getMinY();
				if (position.contains("outside")) {
					dBounds.x += dBounds.width;
				}
			} else if (position.startsWith("bottom-left")) {
				dBounds.x = (int) nBounds.getMinX();
				dBounds.y = (int) (nBounds.getMaxY() - dBounds.height);
				if (position.contains("outside")) {
					dBounds.x -= dBounds.width;
				}
			} else if (position.startsWith("bottom-right")) {
				dBounds.x = (int) (nBounds.getMaxX() - dBounds.width);
				dBounds.y = (int) (nBounds.getMaxY() - dBounds.height);
				if (position.contains("outside")) {
					dBounds.x += dBounds.width;
				}
			}										 
			// If no prefix matches, the bounds are passed on unchanged.
			openedDialog.fitIntoMonitor(dBounds);
			openedDialog.setWindowBounds(dBounds);
		});
	}
	
	/**
	 * Defines, whether the window is to be closed and react to enablement/disablement of properties.
	 * 
	 * @param window - window contribution with informations
	 * @param reopen - true, if toggleable window
	 * @return triggers to be used in window manager's open function
	 */
	private WindowsManager.ReopenTriggers getCloseTrigger(WindowContribution window, boolean reopen) {
		WindowsManager.ReopenTriggers triggers = new WindowsManager.ReopenTriggers();
		if (window != null) {
			if (window.dependsOn != null && !window.dependsOn.isBlank()) {
				// "ACTIVE_VIEW" must be the prefix of dependsOn, while "CONFIG" may appear
				// anywhere in it.
				if (window.dependsOn.startsWith(ACTIVE_VIEW)) 	{
					triggers.activeAreaProperty = GeneralUIObservables.activeArea;
					// The config-mode check uses the area that is active when the window opens.
					IActivatable activeArea = GeneralUIObservables.activeArea.get();
					if (window.dependsOn.contains(CONFIG_MODE)) {
						if (activeArea instanceof IConfigurable) {
							triggers.configOpened = ((IConfigurable)activeArea).inConfigModeProperty();
						} else {
							Logger.showError(this, 
									new I18NWrapper("Problem with contribution"),
									new InternalError("CONFIG not available for the active view"));
						}
					}
				}
			}
		}
		// reopen is set even when there is no window contribution.
		triggers.reopen = reopen;
		return triggers;
	}
	
}
