package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.tableview.ui.config.control.ColumnTableController;
import de.evbenia.tableview.ui.config.control.ColumnTableController.ColumnLineElement;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

/**
 * The configuration dialog of a table view: the line rules and, for the selected line's type or
 * for all line types, the column rules with their headings.
 */
public class TableConfigDialog extends WorkbenchWindow {

	private static final String LINE_RULE_STYLE = "line-rule-cell";

	@FXML
	private TableView<LineFacade> lineTable;
	@FXML
	private TableColumn<LineFacade, LineFacade> lineColumn;
	@FXML
	private TableView<ColumnLineElement> tableConfigColumns;
	@FXML
	private TableColumn<ColumnLineElement, HeadlineFacade> headingColumn;
	/** Template of the rule columns: its text holds the title key, its id the drop contribution. */
	@FXML
	private TableColumn<ColumnLineElement, ColumnFacade> ruleColumn;
	@FXML
	private CheckBox singleType;

	private TableConfigController controller;
	private ColumnTableController columnController;

	/**
	 * The configuration comes as the primary element of the context.
	 */
	@Override
	public boolean reconnect(JobContext ctx) {
		if (controller == null && ctx.getPrimaryElement() instanceof TableConfigController)
			controller = (TableConfigController) ctx.getPrimaryElement();
		return controller != null;
	}

	@Override
	protected void initializeContent() {
		getNode().getProperties().put(IElementManager.class, controller);
		getNode().addEventFilter(MouseEvent.MOUSE_PRESSED, e -> controller.registerUndoManager());

		lineColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
		lineColumn.setCellFactory(TableViewSupport.forTemplate(line -> {
			LineRuleField field = new LineRuleField();
			// last style class, so that its context entries are the ones of the field; the menu
			// finds the field by its id
			field.getNode().getStyleClass().add(LINE_RULE_STYLE);
			field.getNode().setId(LINE_RULE_STYLE);
			return field;
		}));
		ListBinding.bindFx(controller.lineRules, lineTable.getItems());
		lineTable.getSelectionModel().setCellSelectionEnabled(true);
		lineTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		columnController = new ColumnTableController(controller);
		columnController.initialize(headingColumn, ruleColumn, singleType.selectedProperty(), tableConfigColumns.getColumns());
		ListBinding.bindFx(columnController.lineItems, tableConfigColumns.getItems());
		// the rows carry the context of the table (inserting and deleting columns at a heading)
		TableViewSupport.prepareRowFactory(tableConfigColumns, null);
		tableConfigColumns.getSelectionModel().setCellSelectionEnabled(true);
		tableConfigColumns.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		lineTable.getSelectionModel().selectedItemProperty()
				.addListener((o, was, line) -> columnController.setSelectedLine(line));
		columnController.setSelectedLine(controller.lineRules.isEmpty() ? null : controller.lineRules.get(0));
	}

	@Override
	protected void aboutToClose() {
		columnController.unbind();
		super.aboutToClose();
	}
}
