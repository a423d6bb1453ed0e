/*
 * Shows an import preview as a table of imported lines, with a scheme area above it that holds one
 * pane per type mapping, each with a row of type editors and a row of property rule fields. The
 * constructor runs initialize, which loads the shared FXML templates once and builds the root
 * node. It then binds the controller's column and type-mapping lists to the table columns and the
 * scheme area through factory/mapper pairs. Each mapper matches an existing node to a facade by
 * the identity of the facade stored on that node. When the controller reports the data as
 * processed, every editor is unconnected and every rule field stops editing; activation and
 * closing register and unregister the controller with the undo service and the active area.
 */
package de.evbenia.importing.ui.preview.view;

import static de.evbenia.core.jobs.ExecutionEngine.runInNewThread;
import static de.evbenia.core.jobs.FXRunner.runLater;
import static de.evbenia.core.ui.controls.table.TreeTableViewSupport.prepareRowFactory;
import static de.evbenia.core.ui.jobsupport.TextEditSupport.fixValuesEditor;
import static de.evbenia.core.ui.jobsupport.TextEditSupport.freeTextEditor;
import static de.evbenia.core.ui.presentation.GeneralUIObservables.activeArea;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.TextEditSupport.IEditorBinding;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.ui.presentation.FxmlLoadHelper.SubTree;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.AbstractViewArea;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.ColumnMappingFacade;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.facades.TypeMappingFacade;
import de.evbenia.model.ui.rule.view.NavRuleField;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.binding.DoubleExpression;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class DataMergerPreView extends AbstractViewArea implements IActivatable {

	/** Basic importer model. */
	public final ImportController controller;
	/**
	 * Replaces the FXML TreeTableView in initializeContent; its hOffset shifts the scheme area and
	 * the mapping rows so they stay above their columns.
	 */
	private FixableTreeTableView<LineWrapper> table;

	@FXML private VBox schemeArea;

	/**
	 * Shared by all instances and filled on the first construction by splitting the view's FXML;
	 * this class reads the keys "root", "mappingType", "propertyMapping" and "mappingPerType".
	 */
	private static Map<String, SubTree> templates;
	/**
	 * Latest editor binding per type node; a new binding for the same node overwrites the entry,
	 * and all entries are unconnected once the data is processed.
	 */
	private Map<Node, IEditorBinding> editors = new HashMap<>(); 

	/**
	 * A node belongs to a facade only if that same facade object (compared by identity, not
	 * equals) was stored under PropertyMappingFacade.class by typeFactory.
	 */
	private TwoParamFunction<PropertyMappingFacade, Node, Boolean> typeMapper =	(facade,node) -> (facade == node.getProperties().get(PropertyMappingFacade.class)); 
	private Function<PropertyMappingFacade, Node> typeFactory = new Function<PropertyMappingFacade, Node>() {
		public Node apply(PropertyMappingFacade pm) {
			// The template is loaded with this view as its controller object.
			Control node = (Control) FxmlLoadHelper.loadFxml(DataMergerPreView.templates.get("mappingType"), DataMergerPreView.this);
			node.getProperties().put(PropertyMappingFacade.class, pm);
			// The facade of the shown type is the element of the field's context (e.g. to open its type dialog).
			BindUtils.addAndRunListener(pm.forDisplay, (o, old, name) -> node.getProperties().put(DynamicJobContext.ELEMENT_KEY, controller.getMMEditorController().getTypeFacade(name)));
			// One-element array so the listener lambda can keep and replace the editor binding
			// across its calls.
			IEditorBinding[] lastEditor = new IEditorBinding[1];
			// The jobs flip useTypeTextEditor on their own threads; the editors are made on the FX thread.
			BindUtils.addAndRunListener(pm.useTypeTextEditor, (o, old, asFreeText) -> FXRunner.runUIorLater(() -> {
				// The previous editor is unconnected before a new one is built, so at most one
				// editor is bound to the node.
				if (lastEditor[0] != null)
					lastEditor[0].unconnect();
				// After processing, no new editor is made, and the old one was already unconnected
				// above, so the node is left without an editor.
				if (!controller.isDataProcessed()) {
					// lastEditor[0] still holds the earlier binding here, so the flag passed to
					// freeTextEditor is true only when an editor is being replaced; the
					// fixed-values editor offers the facade's type proposals.
					lastEditor[0] = asFreeText ? 
								freeTextEditor(node, pm.forDisplay, txt -> pm.setOrCreateType(txt), lastEditor[0] != null) :
								fixValuesEditor(node, pm.forDisplay, v -> pm.getTypeProposals(), txt -> pm.setOrCreateType(txt))
							;
					editors.put(node, lastEditor[0]);
				}
			}));
			// The node width follows the mapped column's width so the type row lines up with the
			// table columns.
			node.prefWidthProperty().bind(pm.column.width);
			getContributionAdapter().walkThroughTheTree(node);
			return node;
		}
	};


	/**
	 * Every rule field made by propFactory; entries are never removed, and all of them get
	 * noEditing once the data is processed.
	 */
	private Set<NavRuleField<?>> propFields = new HashSet<>(); 

	private TwoParamFunction<PropertyMappingFacade, Node, Boolean> propMapper = (facade,node) -> (facade == node.getProperties().get(PropertyMappingFacade.class)); 
	/**
	 * The rule field serves as the controller while its template loads; root is set before
	 * initializeContent, and the facade is stored on the node before setItem hands it to the
	 * field.
	 */
	private Function<PropertyMappingFacade, Node> propFactory = pm -> {
					NavRuleField<PropertyMappingFacade> ruleField = new NavRuleField<>(null, false);
					propFields.add(ruleField);
					Pane propNode = (Pane) FxmlLoadHelper.loadFxml(templates.get("propertyMapping"), ruleField);
					ruleField.root = propNode;
					propNode.getProperties().put(IPresenter.class, ruleField);
					ruleField.initializeContent();
					propNode.getProperties().put(PropertyMappingFacade.class, pm);
					propNode.prefWidthProperty().bind(pm.column.width);
					ruleField.setItem(pm);
					getContributionAdapter().walkThroughTheTree(propNode);
					return  propNode;
				};


	private TwoParamFunction<TypeMappingFacade, Node, Boolean> typeAreaMapper =	(facade,node) -> (facade == node.getProperties().get(TypeMappingFacade.class)); 
	/**
	 * One pane per type mapping: its first child receives type nodes and its second child property
	 * nodes, both bound to the same mappings list, so each mapping gets one node of each kind in
	 * the same order.
	 */
	private Function<TypeMappingFacade, Node> typeAreaFactory = tm -> {
					Pane node = (Pane) FxmlLoadHelper.loadFxml(templates.get("mappingPerType"), this);
					node.getProperties().put(TypeMappingFacade.class, tm);
					ListBinding.bindFx(tm.container.mappings, ((Pane)node.getChildren().get(0)).getChildren(), typeFactory, typeMapper);
					ListBinding.bindFx(tm.container.mappings, ((Pane)node.getChildren().get(1)).getChildren(), propFactory, propMapper);
					// Each row of the pane is shifted left by the table's horizontal offset, e.g.
					// an offset of 40 sets layoutX to -40.
					BindUtils.addAndRunListener(table.hOffset, h -> {
							for (Node line : node.getChildren())
								line.setLayoutX(-table.hOffset.get());
					});
					getContributionAdapter().walkThroughTheTree(node);
					return node;
	};


	private Function<ColumnMappingFacade,TreeTableColumn<LineWrapper, ?>> columnFactory;
	/**
	 * A column matches a facade only if that same facade object is its user data.
	 */
	private TwoParamFunction<ColumnMappingFacade,TreeTableColumn<LineWrapper, ?>,Boolean> columnMapper = (hl,col) -> (hl == (ColumnMappingFacade) (col.getUserData()));

	/**
	 * Created lazily through getCloseTrigger(true) and fired from closed.
	 */
	private ChangeTrigger<Void> closeTrigger; 

	/**
	 * The controller must be set before initialize, which uses it; the FXML path passed up is also
	 * the source of the templates.
	 */
	public DataMergerPreView(ImportController controller) {
		super("fxml/datamerger/flat-import-table-view.fxml");
		this.controller = controller;
		initialize();
	}

	
	@Override
	public Object getViewKey() {
		return controller;
	}

	public String getType() {
		return "DataView";
	}

	
	/**
	 * Job context carrying the controller as its data.
	 */
	public JobContext getContext() {
		JobContext ctx = new JobContext(null);
		ctx.data = controller;
		return ctx;
	}
	
	/**
	 * Swaps the first TreeTableView found under the node for a FixableTreeTableView, copying its
	 * id and properties. The new table is only put in place when the old one's parent is a Pane;
	 * lookupAll can return other node types, hence the instanceof check, and the break stops after
	 * the first match.
	 */
	public void initializeContent() {
	    getTitleProperty().bind(I18NKeys.previewTitle.text());
		getNode().getProperties().put(ImportController.class, controller);
		table = new FixableTreeTableView<>();
		for (Node node : getNode().lookupAll("TreeTableView")) {
			if (! (node instanceof TreeTableView)) continue;
			table.setId(node.getId());
			table.getProperties().putAll(node.getProperties());
			Parent parent = node.getParent();
			if (parent instanceof Pane) {
				List<Node> children = ((Pane) parent).getChildren();
				int pos = children.indexOf(node);
				children.set(pos, table);
			}
			break;
		}
		// The scheme area is translated by the negative horizontal offset so it scrolls together
		// with the table columns.
		BindUtils.addAndRunListener(table.hOffset, h -> schemeArea.setTranslateX(-table.hOffset.get()));
		initializeTable();
	}

	
	/**
	 * Cell-level multiple selection; the table is editable only while controller.dataPending holds
	 * true.
	 */
	private void initializeTable() {
		TreeTableView.TreeTableViewSelectionModel<LineWrapper> selectionModel = table.getSelectionModel();
		selectionModel.setCellSelectionEnabled(true);
		selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
		table.editableProperty().bind(controller.dataPending);
		table.setShowRoot(false);
		prepareRowFactory(table);
	}
	
	
	private void initialize() {
		controller.initialize();
		// The templates are split only once per class; later instances reuse them.
		if (templates == null) {
			URL url = getClass().getClassLoader().getResource(this.fxmlURL);
			templates = FxmlLoadHelper.splitTemplates(url);
		}
		SubTree root = templates.get("root");
		createRootNode(root);
		// The controller's root is handed to the table later, on the FX thread.
		runLater(() -> table.setRoot(controller.root));
		ListBinding.bindFx(controller.columns, table.getColumns(), getColumnFactory(), columnMapper);
		ListBinding.bindFx(controller.typeMappings, schemeArea.getChildren(), typeAreaFactory, typeAreaMapper);
		// The listener removes itself the first time dataProcessed turns true, so the cleanup runs
		// once; a false value does nothing.
		controller.dataProcessed.addListener(new ChangeListener<Boolean>() {
			@Override public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean is) {
				if (is) {
					o.removeListener(this);
					for (IEditorBinding b : editors.values())
						b.unconnect();
					for (NavRuleField<?> field : propFields)
						field.noEditing = true;
				} 
			}
		});
	}

	
	/**
	 * Builds the column factory on the first call and returns the same instance afterwards.
	 */
	private Function<ColumnMappingFacade, TreeTableColumn<LineWrapper, ?>> getColumnFactory() {
		if (columnFactory == null) {
			columnFactory = new Function<ColumnMappingFacade, TreeTableColumn<LineWrapper, ?>>() {
				public TreeTableColumn<LineWrapper, ?> apply(ColumnMappingFacade facade) {
					// Width changes are written back to facade.width as an int, e.g. 123.7 becomes
					// 123.
					TreeTableColumn<LineWrapper, CellWrapper> column = new TreeTableColumn<>();
					column.setUserData(facade);
					column.setText(facade.mapping.getText());
					column.setPrefWidth(100);
					BindUtils.addAndRunListener(column.widthProperty(), w -> facade.width.set((int) ((DoubleExpression) w).get()));
					column.setCellValueFactory(param -> {
											// The cell value is the line's cell for this column's
											// mapping, or null when the line has no such cell.
											CellWrapper cell = param.getValue().getValue().getCell(facade.mapping);
											return cell != null ? cell.observable : null;
		        						});
					column.setCellFactory(TreeTableViewSupport.forFreeTextEditor(
						(cell, old) -> {
								CellWrapper item = cell.getItem();
								if (old != null && item != old)
									old.unconnectStatus();
								if (item != null) {
									cell.textProperty().bind(new FxWrapper<>(item.textProp));
									Object id = item.getStatusId();
									if (id instanceof StringProperty)
										cell.idProperty().bind(new FxWrapper<>((StringProperty) id));
									else {
										cell.idProperty().unbind();
										cell.setId(Objects.toString(id, ""));
									}
								} else {
									cell.textProperty().unbind();
									cell.setText("");
									cell.idProperty().unbind();
									cell.setId("");
								}
								return null;
						},
						(item, text) -> {
								// The new text and the adaptation of the relation cells run on a
								// new thread, off the FX thread.
								runInNewThread(() -> {
										item.setText(text);
										controller.adaptRelationCells(item.line, item, false);
									});
								return null;
						}));
					return column;
				}
			};
		}
		return columnFactory;
	}

	
	/**
	 * Marks this view as the active area and registers the controller as undo manager; closed
	 * undoes both.
	 */
	public void activated() {
		if (controller != null) {
			activeArea.set(this);
			UndoService.getDefault().registerUndoManager(controller);
		}
	}

	
	@Override
	public boolean canClose() {
		return super.canClose();
	}

	
	public void closed() {
		if (controller != null) {
			// The active area is cleared only if it still points to this view.
			if (activeArea.get() == this)
				activeArea.set(null);
			// Old scheme settings are cleaned up only if the data was not processed;
			// dontSaveOnClose is reset in either case, both on a new thread.
			runInNewThread(() -> {
							if (!controller.isDataProcessed())
								controller.cleanupOldSchemeSettings(true);
							controller.getMMEditorController().dontSaveOnClose = false;
						});
			UndoService.getDefault().unregisterUndoManager(controller);
		}
		// The trigger fires only if a caller created it earlier.
		if (closeTrigger != null)
			closeTrigger.changed(true);
	}
	
	/**
	 * With create false this returns null until some caller has created the trigger.
	 */
	public ChangeTrigger<Void> getCloseTrigger(boolean create) {
		if (closeTrigger == null && create)
			closeTrigger = new ChangeTrigger<>();
		return closeTrigger;
	}
}
