package de.evbenia.importing.ui.preview.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.ui.control.ImportController;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

/**
 * The {@link DataMergerDialog} acts as a wrapper for the {@link DataMergerPreView}.
 * 
 * Connects a controller instance with all its properties described in {@link ImportController}.
 *
 */
public class DataMergerDialog extends WorkbenchWindow {
	
	public static boolean isSingle = true;
	
	/**
	 * Controller of the active preview; MergeImportedDataJob.COMMAND observes this property for
	 * its enabled state.
	 */
	public final ObjectProperty<ImportController> controllerProp = new SimpleObjectProperty<>();
	
	/**
	 * Reference to the loaded file. Filled with {@link #fileListener}.
	 */
	@FXML
	private TextField fileToLoad;
	/**
	 * Reference to the loaded scheme file. Filled with {@link #schemeListener}.
	 */
	@FXML
	private TextField schemeFile;
	/**
	 * Is the first row supposed to be taken as headings?
	 */
	@FXML
	private CheckBox firstRowHasHeadings;
	/**
	 * Whether to join unique values.
	 */
	@FXML
	private CheckBox joinUnique;
	/**
	 * Should the evaluation be shown as single view - regardless of its possible 
	 * connection to another mapping.
	 */
	@FXML
	private CheckBox saveAsView;
	/**
	 * Allows all kinds of cancel operation.
	 */
	@FXML
	private Button cancelImport;
	/**
	 * Show the currently loaded file.
	 */
	private ChangeListener<File> fileListener = (o,o1,n) -> FXRunner.runUIorLater(() -> {
		// A null file shows empty text; moving the caret to the end keeps the tail of a long path
		// visible. The file may be set off the FX thread (SetDataFileJob).
		fileToLoad.setText(n!=null?n.toString():"");
		fileToLoad.end();
	});
	
	/**
	 * Show the currently loaded scheme.
	 */
	private ChangeListener<ImportScheme> schemeListener = (o,o1,n) -> FXRunner.runUIorLater(() -> {
		schemeFile.setText(n!=null?n.getFileName():"");
		schemeFile.end();
	});
	
	/**
	 * Moves the bindings from the previously active preview's controller to the newly active one.
	 */
	private ChangeListener<IActivatable> listener = (o,old,active) -> {
		// Detaching from the previous controller first keeps the fields and check boxes from
		// staying tied to two controllers at once.
		if(old instanceof DataMergerPreView) {
			DataMergerPreView view = ((DataMergerPreView)old);
			view.controller.fileToImport.removeListener(fileListener);
			view.controller.schemeProp.removeListener(schemeListener);
			
			firstRowHasHeadings.selectedProperty().unbindBidirectional(view.controller.firstRowHasHeadings);
			joinUnique.selectedProperty().unbindBidirectional(view.controller.joinUnique);
			saveAsView.selectedProperty().unbindBidirectional(view.controller.saveAsView);
		}
		if(active instanceof DataMergerPreView) {
			
			DataMergerPreView view = (DataMergerPreView) active;

			controllerProp.set(view.controller);
			// Stored in the node properties under ImportController.class so that jobs resolving it
			// through PropertyUtil.findPropertyValue reach the active controller.
			getNode().getProperties().put(ImportController.class, view.controller);
			
			BindUtils.addAndRunListener(view.controller.fileToImport, fileListener);
			
			BindUtils.addAndRunListener(view.controller.schemeProp, schemeListener);
			
			// With bindBidirectional each check box first takes the controller's value, then
			// changes flow both ways.
			firstRowHasHeadings.selectedProperty().bindBidirectional(view.controller.firstRowHasHeadings);
			joinUnique.selectedProperty().bindBidirectional(view.controller.joinUnique);
			saveAsView.selectedProperty().bindBidirectional(view.controller.saveAsView);
			
			// One-shot listener: once dataProcessed turns true it removes itself and closes the
			// dialog. A new one is added each time a preview becomes active.
			view.controller.dataProcessed.addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(ObservableValue<? extends Boolean> o2, Boolean was, Boolean is) {
					if(is) {
						o2.removeListener(this);
						close();
					}
				}
			});
		}
	};
	
	@Override
	protected void initializeContent() {
		super.initializeContent();
		// Every change of the active area rebinds the dialog to the newly active preview's
		// controller.
		BindUtils.addAndRunListener(GeneralUIObservables.activeArea, listener);
	}
}
