/*
 * Builds a workbench window that shows history records in a tree, narrowed by a date range and a
 * list of filter sections. initializeContent swaps the FXML date pickers for new ones and creates
 * a DataHistoryConnector. It then wires both dates, the filter list and the tree root to that
 * connector before hooking the button handlers. The filter area mirrors connector.filters through
 * ListBinding: filterFactory builds a node for each filter, and filterMapper matches existing
 * nodes to their filter.
 */
package de.evbenia.model.ui.history.view;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.ui.controls.table.TreeViewSupport;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.history.control.DataHistoryConnector;
import de.evbenia.model.ui.history.control.HistoryFilter;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanExpression;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Dialog for showing all data history records from archives.
 */
public class DataHistoryDialog extends WorkbenchWindow {

	public static boolean isSingle = true;

	/**
	 * Enabled only while the user is an administrator, some history exists and the license is
	 * regular; each call of the supplier builds a new combined expression.
	 */
	public static final Supplier<BooleanExpression> enablement = () -> { return AccessControlObservables.isAdministrator
			.and(DataHistoryPersistor.hasHistory)
			.and(AccessControlObservables.regularLicense); };

	@FXML
	private DatePicker fromDate;

	@FXML
	private DatePicker toDate;

	@FXML
	private Button loadArchiveButton;

	@FXML
	private Button addFilterButton;

	@FXML
	private VBox filterArea;

	@FXML
	private Button applyFilterButton;

	@FXML
	private TreeView<DataHistoryConnector.Element> table;

	private DataHistoryConnector connector;


	/*
	 * Controller methods.
	 */


	/**
	 * Replaces the date pickers, binds the filters and prepares the history tree.
	 * @see de.evbenia.core.ui.workbench.view.WorkbenchWindow#initializeContent()
	 */
	@Override
	protected void initializeContent() {
		// replace the date pickers from the fxml by new instances
		List<Node> children = ((Pane) fromDate.getParent()).getChildren();
		// The new picker takes the exact slot of the old one, so its place in the parent layout is
		// kept.
		int pos = children.indexOf(fromDate);
		children.set(pos, fromDate = new DatePicker() );
		pos = children.indexOf(toDate);
		children.set(pos, toDate = new DatePicker() );

		// Cleared before binding so the area holds only the nodes created from connector.filters.
		filterArea.getChildren().clear();
		connector = new DataHistoryConnector();

		EditSupport.connect(fromDate, null, connector.fromDate);
		EditSupport.connect(toDate, null, connector.toDate);
		ListBinding.bindFx(connector.filters, filterArea.getChildren(), filterFactory, filterMapper);
		loadArchiveButton.disableProperty().bind(connector.hasArchives);

		table.setShowRoot(false);

		//The id is used by styling.
		Function<DataHistoryConnector.Element,String> idProvider = e -> e != null && e.isGroup() ? "modifier-cell" : "entry-cell";
		// Group elements get the id modifier-cell; all other elements, and null, get entry-cell.
		TreeViewSupport.prepareCellFactory(table, idProvider);
		table.setRoot(connector.getRoot());

		hookActionHandlers();
	}

	private void hookActionHandlers() {
		loadArchiveButton.setOnAction(e -> {
			// The binding is dropped first because JavaFX throws when setDisable is called on a
			// bound property.
			loadArchiveButton.disableProperty().unbind();
			loadArchiveButton.setDisable(true);
			ExecutionEngine.runInNewThread(new Task(I18NKeys.loadHistoryTask, true) {
				public void execute()  {
					System.out.println("loadArchive");
				}
			});

		});

		applyFilterButton.setOnAction(e -> {
			// The wait cursor is set on the FX thread before the filter runs in a new thread. The
			// finally block resets the cursor through FXRunner.runLater even if applyFilter
			// throws, because the scene is only touched on the FX thread.
			getScene().setCursor(Cursor.WAIT);
			ExecutionEngine.runInNewThread( () -> {
				try {
					connector.applyFilter();
				} finally {
					FXRunner.runLater(() -> getScene().setCursor(null));
				}
			});
		});

		addFilterButton.setOnAction(e -> connector.addFilter());
	}

	/**
	 * Reads the connector field when called, so it only works after initializeContent has assigned
	 * it.
	 */
	private Function<HistoryFilter, Node> filterFactory = f -> { return new DataHistoryFilterSection(connector,f).getNode(); };

	// a filter section node belongs to the filter stored as its user data
	private TwoParamFunction<HistoryFilter, Node, Boolean> filterMapper = (f,n) -> { return f == n.getUserData(); };

}
