/*
 * Dialog for creating several elements at once. The user picks a type from radio buttons generated
 * from the controller's type list and enters an amount, which is bound to the controller in both
 * directions. Pressing Enter in the amount field fires OK, which closes the window and runs the
 * creation on a new thread.
 */
package de.evbenia.tableview.ui.view.dialogs;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CreateMultipleElementsController;

import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.util.converter.NumberStringConverter;

public class CreateMultipleElementsDialog extends WorkbenchWindow {

  @FXML
  private VBox typeSelectionArea;

  @FXML
  private ToggleGroup toggleGroup;

  @FXML
  private TextField howManyTextField;

  @FXML
  private Button okButton;

  @FXML
  private RadioButton typeRadioButton;

  private CreateMultipleElementsController controller;

  public boolean initialize(TreeLine line, TreeStructure tree) {
    // ensure UI elements are created
    getNode();
    // The controller is only assigned in initializeContent, so that must have run before this
    // call.
    return controller.initialize(line, tree);
  }

  @Override
  protected void initializeContent() {
    // initialize ui content
    typeSelectionArea.getChildren().clear();
    // Clearing first keeps buttons from being duplicated if the content is initialized again.
    toggleGroup.getToggles().clear();
    controller = new CreateMultipleElementsController();
    // Keeps one radio button per type in the area; buttonMapper matches an existing node by
    // identity against the type stored as its user data.
    ListBinding.bindFx(controller.types, typeSelectionArea.getChildren(), buttonFactory, buttonMapper);
    Bindings.bindBidirectional(howManyTextField.textProperty(), controller.amount, new NumberStringConverter());
    toggleGroup.selectedToggleProperty().addListener((o,w,toggle) -> {
      // Forwards the type stored on the chosen button, or null when the selection is cleared.
      controller.setSelected(toggle != null ? (TypeDefinition) ((RadioButton) toggle).getUserData() : null);
    });
    howManyTextField.setOnAction(e -> {
      okButton.fire();
    });
    okButton.setOnAction(e -> {
      close();
      // The window closes first, and the creation then runs off the FX thread.
      ExecutionEngine.runInNewThread(() -> controller.createNewElements());
    });
  }

  @Override
  protected void opened() {
    super.opened();
    // With no selection, indexOf gives -1, which is raised to 0, the first toggle. With no toggles
    // at all, the minimum gives -1 and nothing is selected.
    int index = Math.max(0, toggleGroup.getToggles().indexOf(toggleGroup.getSelectedToggle()));
    index = Math.min(index, toggleGroup.getToggles().size() - 1);
    if (index >= 0) {
      toggleGroup.selectToggle(toggleGroup.getToggles().get(index));
    }
    howManyTextField.selectAll();
    howManyTextField.requestFocus();
  }

  private TwoParamFunction<TypeDefinition,Node,Boolean> buttonMapper = (t,n) -> t == n.getUserData();
  private Function<TypeDefinition,RadioButton> buttonFactory = td -> {
    RadioButton node = new RadioButton(td.getName());
    node.setUserData(td);
    // Group membership follows the parent: a button joins the toggle group when added to the area
    // and leaves it when removed, so buttons for removed types stop taking part in selection.
    node.parentProperty().addListener((ChangeListener<Parent>) (o,w,is) -> {
      node.setToggleGroup(is != null ? toggleGroup : null);
    });
    return node;
  };

}
