package de.evbenia.model.ui.jobs;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.ExistenceCommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.model.ui.rule.control.NavRuleController;
import de.evbenia.model.ui.rule.view.NavRuleProposalDialog;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.state.StateManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * Main responsibility is to open or bring to front the 
 * {@link NavRuleProposalDialog}.
 * <p>	
 * Important here is to open the {@link NavRuleProposalDialog} on the containing
 * Window of its originator. We can retrieve this via the anchor (the clicked button)
 * and starting from {@link JobContext#anchor}.
 * <p>
 * In case of edit operations (from the {@link NavRuleEditor}) the dialog uses the
 * controller of the editor; otherwise it follows the rule scope area.
 */
public class OpenNavRuleProposalDialogJob extends Job {
	
	/**
	 * Key for the chapter in the state file, where the {@link NavRuleProposalDialog} location 
	 * is saved.
	 */
	private static final String STATE_CHAPTER_KEY="NavRuleProposals";
	
	public static final ExistenceCommandType COMMAND =
			new ExistenceCommandType(OpenNavRuleProposalDialogJob.class, () -> { return StartUpManager.getDefault().environment; }, true);
	
	/**
	 * There is a single shared dialog. When editorController is non-null the dialog is in edit
	 * mode. controller belongs to the button-opened mode.
	 */
	private static NavRuleProposalDialog dialog;
	
	private static NavRuleController editorController;

	private static NavRuleController controller;

	private static boolean isNew = true;
	
	private static Node buttonAnchor;
	
	private static Node editorAnchor;
	
	/**
	 * While this flag is set, closeListener ignores hide events, so moving or toggling the dialog
	 * in code neither saves the position nor resets the controller.
	 */
	private static boolean reopening = false;
	
	static {
		// Runs for every context. A toggle listener is added only for a context not yet
		// registered, so no context mirrors the showing state twice.
		COMMAND.furthermore = ctx -> {
			getDialog();
			if ( ctx.isToggleable && !dialog.contexts.contains(ctx) ) { 
				dialog.addShowingListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> o, Boolean old, Boolean showing) {
						ctx.setToggled(showing);
					}
				});
			}
			dialog.contexts.add(ctx);
		};	
	}
	
	
	/*
	 * Inherited javadoc.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		// The finally block resets the flag on every exit, including the early return after
		// closing.
		reopening = true;
		try {
			getDialog();
			Object prim = ctx.getPrimaryElement();
			if ( prim instanceof NavRuleController ) { // pushing at NavRuleEditor (edit)
				editorController = (NavRuleController)prim;
				editorAnchor = ctx.anchor;
				WorkbenchWindow window = (WorkbenchWindow) editorAnchor.getScene().getRoot().getProperties().get(WorkbenchWindow.class);
				WindowsManager.getDefault().openWindow(dialog, window);
				dialog.setController((NavRuleController)prim);
			} else if ( editorController != null ) { // menu running after editing (edit) 
				WindowsManager.getDefault().openWindow(dialog, editorAnchor);
				dialog.setController(editorController);
			} else { // non editing - toggle open/close
				if ( dialog.isVisible() ) {
					controller = null;
					dialog.close();
					return;
				} else {
					buttonAnchor = ctx.anchor;
					WorkbenchWindow window = (WorkbenchWindow) buttonAnchor.getScene().getRoot().getProperties().get(WorkbenchWindow.class);
					WindowsManager.getDefault().openWindow(dialog, window);
					// When an earlier controller is still set, reopening from a button keeps it.
					if ( controller == null ) {
						TypeDefinition td = null;
						GeneralRuleObservables.IRuleScopeArea area = GeneralRuleObservables.ruleScopeArea.get();
						if ( area != null ) {
							td = area.getTd();
						}
						controller = new NavRuleController(td);
						dialog.setController(controller);
					}
				}
			}
			dialog.addShowingListener(closeListener);

			// Placement happens only once per run. The default is 50 pixels below the anchor
			// window's bottom left, for example (100, 700) becomes (100, 750). A saved position
			// from the state file replaces it.
			if ( isNew ) {
				isNew = false;
				// start below the bottom left of the anchor's window
				Rectangle bnds = WorkbenchWindow.getBounds(ctx.anchor.getScene().getWindow());
				Point loc = bnds.getBottomLeft();
				loc.y += 50;

				// see, if there is relevant state saved
				StateManager stm = StateManager.getDefault();
				if ( stm.hasChapter(STATE_CHAPTER_KEY) ) {
					loc.x = stm.getInt(STATE_CHAPTER_KEY, "x");
					loc.y = stm.getInt(STATE_CHAPTER_KEY, "y");
				}

				Rectangle bnds2 = dialog.getWindowBounds();
				bnds2.setLocation(loc);
				dialog.fitIntoMonitor(bnds2);
				dialog.setWindowBounds(bnds2);

				// Registered once, because isNew is cleared above. The listener also runs
				// immediately.
				bindRuleScopeAreaListener();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			reopening = false;
		}
	}

	private void bindRuleScopeAreaListener() {
		BindUtils.addAndRunListener(GeneralRuleObservables.ruleScopeArea, new ChangeListener<GeneralRuleObservables.IRuleScopeArea>() {	
			@Override
			public void changed(ObservableValue<? extends GeneralRuleObservables.IRuleScopeArea> o, GeneralRuleObservables.IRuleScopeArea w, GeneralRuleObservables.IRuleScopeArea area) {
				// The dialog follows the rule scope area only outside edit mode and while visible.
				// A controller is reused while its type is the same instance as the area's type.
				if ( editorController == null && dialog != null && dialog.isVisible() ) {
					TypeDefinition td = null;
					if ( area != null ) {
						td = area.getTd();
					}
					if ( controller == null || controller.getType() != td ) {
						controller = new NavRuleController(td);
					}
					dialog.setController(controller);
				}
			}
		});
	}
	
	public static NavRuleProposalDialog getDialog() {
		if ( dialog == null ) {
			dialog = new NavRuleProposalDialog();
		}
		return dialog;
	}
	
	/**
	 * Ends the editing mode of the dialog. If it was opened from a button before,
	 * it is reopened there with its former controller, otherwise it is closed.
	 */
	public static void closeDialog() {
		// Edit mode is cleared first, so the rule scope listener follows the scope area again.
		editorController = null;
		if ( dialog != null ) {
			if ( controller != null && buttonAnchor != null ) {
				// The flag keeps closeListener from treating the move back to the button window as
				// a close.
				reopening = true;
				WindowsManager.getDefault().openWindow(dialog, buttonAnchor);
				dialog.setController(controller);
				reopening = false;
			} else {
				dialog.close();
			}
		}
	}
	
	/**
	 * On closing the position of the dialog is saved by the {@link StateManager}, 
	 * the controller is reset and the {@link ChangeListener} removes itself.
	 */
	private static ChangeListener<Boolean> closeListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean w, Boolean showing) {
			// Only a real close saves the position. It is stored as strings and read back as ints
			// when the dialog is next placed.
			if ( !showing && !reopening ) {
				dialog.removeShowingListener(this);
				controller = null;
				// save the postion to the state manager
				Rectangle bnds = dialog.getWindowBounds();
				StateManager stm = StateManager.getDefault();
				stm.add(STATE_CHAPTER_KEY, "x", "" + bnds.x);
				stm.add(STATE_CHAPTER_KEY, "y", "" + bnds.y);
			}
		}			
	};
}
