package de.evbenia.model.ui.variables.view;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.ui.variables.control.VariableChangeEvent;
import de.evbenia.model.ui.variables.control.VariableFacade;
import de.evbenia.model.ui.variables.control.VariablesController;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * {@link WorkbenchWindow} for editing the global variables of the repository: their names and
 * rules, with a new line for another variable.
 */
public class VariablesDialog extends WorkbenchWindow {

	public static boolean isSingle = true;

	@FXML
	private TableView<VariableFacade> varTable;

	@FXML
	private TableColumn<VariableFacade, String> nameColumn;

	@FXML
	private TableColumn<VariableFacade, VariableFacade> ruleColumn;

	private VariablesController controller;

	@Override
	protected void initializeContent() {
		varTable.getSelectionModel().setCellSelectionEnabled(true);
		varTable.setEditable(true);
		TableViewSupport.prepareRowFactory(varTable);
		TableViewSupport.prepareColumnForFreeText(nameColumn, v -> v.name, VariableChangeEvent.nameChanged);
		ruleColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue()));
		ruleColumn.setCellFactory(TableViewSupport.forTemplate(v -> new VariableRuleField()));
	}

	/**
	 * Shows the variables of the open repository; each repository gets its own controller, which
	 * hands the edits to the variables manager for saving.
	 */
	@Override
	protected void opened() {
		VariablesManager mgr = (VariablesManager) StartUpManager.getDefault().getEnv().getComponent("VariablesManager");
		if (controller == null || controller.mgr != mgr) {
			controller = new VariablesController(mgr);
			controller.initialize();
			getNode().getProperties().put(IElementManager.class, controller);
			varTable.setItems(new FxListWrapper<>(controller.variables));
		}
		super.opened();
	}
}
