/*
 * The example of the form designer's part: a stand-in, not the product's designer. It does for
 * 005_config (module de.evbenia.forms.ui) what a designer does, on the stand-in's document, and no
 * more: a form of two rule-based nodes, one inside the other, over the type Person (age, name),
 * with the FormConfigController opened on it. A click selects a node and the inspector shows
 * NavRulePropertyEditor's value editor for it; a double-click starts NavRuleInlineEditor's
 * session; Rebuild rebuilds the document's objects around a NavRuleStateBackup; Save
 * calls persistFormDescription and prints each node's rule property.
 * Run after the build, under a display:
 * java -p 011_workbench/target/modules:011_workbench/target/workbench-6.1.7.jar \
 *     --add-modules de.evbenia.forms.ui stubs/formdesigner/FormDesignerExample.java
 */
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.forms.ui.config.control.FormConfigController;
import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;
import de.evbenia.forms.ui.config.sb.editor.EditorController;
import de.evbenia.forms.ui.config.sb.editor.panel.inspector.popupeditors.NavRulePropertyEditor;
import de.evbenia.forms.ui.config.sb.editor.util.NavRuleInlineEditor;
import de.evbenia.forms.ui.config.sb.fxom.FXOMDocument;
import de.evbenia.forms.ui.config.sb.fxom.FXOMInstance;
import de.evbenia.forms.ui.config.sb.fxom.FXOMObject;
import de.evbenia.forms.ui.config.sb.fxom.FXOMPropertyT;
import de.evbenia.forms.ui.config.sb.fxom.NavRuleStateBackup;
import de.evbenia.forms.ui.config.sb.metadata.property.value.NavRulePropertyMetadata;
import de.evbenia.forms.ui.controls.IRuleBasedNode;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.startup.environment.Environment;

import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class FormDesignerExample {

	/**
	 * A rule-based control of the example: a box that shows its rule in a rule field and holds
	 * the nodes inside it. The document rebuilds it by its public no-arg constructor.
	 */
	public static class RuleBox extends VBox implements IRuleBasedNode {

		private static final String STYLE = "-fx-padding: 8; -fx-spacing: 8; -fx-border-color: gray;";

		private final NavRuleField<RuledNodeFacade> field = new NavRuleField<>(false);

		public RuleBox() {
			getChildren().add(field.getNode());
			setSelected(false);
		}

		public void setSelected(final boolean selected) {
			setStyle(selected ? STYLE + " -fx-background-color: lightblue;" : STYLE);
		}

		@Override
		public Node getNavRuleNode() {
			return field.getNode();
		}

		@Override
		public void initializeRuleNode(final RuledNodeFacade facade) {
			field.setItem(facade);
		}
	}

	private final FXOMDocument doc = new FXOMDocument();
	private final EditorController editorController = new EditorController();
	private final NavRulePropertyEditor inspectorEditor = new NavRulePropertyEditor(new NavRulePropertyMetadata());
	private final BorderPane window = new BorderPane();
	private FormConfigController controller;
	private FXOMInstance selected;

	public static void main(final String[] args) {
		Platform.startup(() -> {
			FXRunner.setStarted(true);
			new FormDesignerExample().open();
		});
	}

	private void open() {
		// the form: a pane holding the node "outer" (rule Person), which holds "inner" (rule name)
		FXOMInstance root = new FXOMInstance(doc, new VBox());
		FXOMInstance outer = new FXOMInstance(doc, new RuleBox());
		FXOMInstance inner = new FXOMInstance(doc, new RuleBox());
		doc.setFxomRoot(root);
		root.addChildObject(outer);
		outer.addChildObject(inner);
		new FXOMPropertyT(doc, NavRulePropertyMetadata.NAME, "Person").addToParentInstance(0, outer);
		new FXOMPropertyT(doc, NavRulePropertyMetadata.NAME, "name").addToParentInstance(0, inner);

		// the metamodel: a new one, so rules are edited as text
		MetaModelManager mmm = new MetaModelManager();
		TypeDefinition person = new TypeDefinition();
		person.setName("Person");
		mmm.getMetaModel().addType(person);
		new PropertyDefinition(person, "age", BaseTypeFactory.getIntegerType());
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		Environment env = new Environment(null);
		env.components.put("MetaModelManager", mmm);
		controller = new FormConfigController(doc, new ValidationContext(env));

		// the inspector writes the value the user enters to the selected node's rule property
		inspectorEditor.valueProperty().addListener((o, old, value) -> {
			if (selected != null) {
				rule(selected).setValue((String) value);
			}
		});
		VBox inspector = new VBox(8, new Label("navRule"), inspectorEditor.getValueEditor());
		inspector.setStyle("-fx-padding: 8; -fx-min-width: 200;");
		// a click on the value editor opens the rule editor, as the program's rule fields do
		new ContributionAdapter(inspector).adaptContributions();

		Button rebuild = new Button("Rebuild");
		rebuild.setOnAction(e -> rebuild());
		Button save = new Button("Save");
		save.setOnAction(e -> save());
		window.setTop(new ToolBar(rebuild, save));
		window.setRight(inspector);
		showForm();

		Stage stage = new Stage();
		stage.setTitle("Form designer example");
		stage.setScene(new Scene(window, 560, 300));
		// a minimum size, as some window managers drop the first size of a window
		stage.setMinWidth(560);
		stage.setMinHeight(300);
		stage.show();
	}

	/**
	 * Shows the scene-graph objects of the document, nested as its objects, and connects the
	 * rule-based ones: a click selects, a double-click edits the rule inline.
	 */
	private void showForm() {
		connect(doc.getFxomRoot());
		Pane form = (Pane) doc.getFxomRoot().getSceneGraphObject();
		form.setStyle("-fx-padding: 16;");
		window.setCenter(form);
		select(selected);
	}

	private void connect(final FXOMObject o) {
		Node node = (Node) o.getSceneGraphObject();
		if (node instanceof IRuleBasedNode) {
			node.setOnMouseClicked(e -> {
				e.consume();
				select((FXOMInstance) o);
				if (e.getClickCount() == 2) {
					new NavRuleInlineEditor(editorController).startEditingSession(node, text -> commit((FXOMInstance) o, text));
				}
			});
		}
		for (FXOMObject child : o.getChildObjects()) {
			((Pane) node).getChildren().add((Node) child.getSceneGraphObject());
			connect(child);
		}
	}

	// the inline edit's commit: a valid rule goes to the node's rule property
	private boolean commit(final FXOMInstance o, final String text) {
		if (facade(o).hasErrors()) {
			return false;
		}
		rule(o).setValue(text);
		return true;
	}

	private void select(final FXOMInstance o) {
		if (selected != null) {
			((RuleBox) selected.getSceneGraphObject()).setSelected(false);
		}
		selected = o;
		if (o != null) {
			((RuleBox) o.getSceneGraphObject()).setSelected(true);
			inspectorEditor.setValue(rule(o).getValue(), Set.of(o));
		}
	}

	// ends the inline edit, as the designer does before it rebuilds or saves; errors keep it open
	private boolean endInlineEdit() {
		boolean ended = editorController.requestTextEditingSessionEnd();
		if (!ended) {
			System.out.println("The rule under inline edit has errors: double-click its node to correct it.");
		}
		return ended;
	}

	private void rebuild() {
		if (endInlineEdit()) {
			NavRuleStateBackup backup = new NavRuleStateBackup(doc);
			try {
				doc.refreshSceneGraph();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			controller.restoreRuleStates(backup);
			showForm();
		}
	}

	private void save() {
		if (endInlineEdit()) {
			controller.persistFormDescription();
			System.out.println("Saved:");
			print(doc.getFxomRoot(), "");
		}
	}

	private void print(final FXOMObject o, final String indent) {
		if (o.getSceneGraphObject() instanceof IRuleBasedNode) {
			System.out.println(indent + NavRulePropertyMetadata.NAME.name() + ": " + rule((FXOMInstance) o).getValue());
		}
		o.getChildObjects().forEach(child -> print(child, indent + "  "));
	}

	private static FXOMPropertyT rule(final FXOMInstance o) {
		return (FXOMPropertyT) o.getProperties().get(NavRulePropertyMetadata.NAME);
	}

	private static RuledNodeFacade facade(final FXOMInstance o) {
		return (RuledNodeFacade) ((Node) o.getSceneGraphObject()).getProperties().get(RuledNodeFacade.class);
	}
}
