package de.evbenia.tableview.ui.view.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.find.IFindController;
import de.evbenia.core.ui.find.IFindTarget;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.presentation.IConfigurable;
import de.evbenia.core.ui.presentation.IStatisticsProvider;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.IImageNames;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.jobs.OpenTableConfigDialogJob;
import de.evbenia.tableview.ui.config.view.ModelTreeTableConfigurationArea;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.control.TableStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Default implementation of a self-constructing JavaFX component for visualizing tables.
 * A tree-structured view is displayed depending on an equivalent {@link TreeStructure}.
 * This presenter manages a JavaFX {@link TreeTableView}, optionally providing another
 * view for configuration.
 */
public class ModelTreeTableArea extends AbstractPresenter implements IImageNames,
                                                                     IConfigurable, IFindTarget,
                                                                     IStatisticsProvider {
    private FixableTreeTableView<LineElement> table;
    private ModelTreeTableConfigurationArea configArea;
    private boolean configEnabled;
    private TreeStructure tree;

    @FXML private StackPane configPane;
    @FXML private StackPane tablePane;

    private ElementTableViewSupport tableSupport;

    /*
     * activation subsystem
     */

    ChangeListener<IActivatable> activationListener = (o, oldUnit, newUnit) -> {
        if (newUnit == this) {
            // In config mode the config area is activated instead of registering the table's undo
            // manager.
            if (!tree.config.isInConfigMode()) {
                UndoService.getDefault().registerUndoManager(tree.connector.getUndoManager());
            }
            else {
                configArea.activated(true);
            }
        }
        // configArea is null when configuration was disabled in the constructor.
        if (oldUnit == this && configArea != null) {
            configArea.activated(false);
        }
    };

    /**
     * The field activationListener holds the only strong reference to this lambda, while the
     * global activeArea observable only sees the weak wrapper. That keeps a closed area from being
     * held alive by the global observable. Dropping the field would let the listener be collected,
     * and activation events would stop.
     */
    WeakChangeListener<IActivatable> weakActivationListener = new WeakChangeListener<>(activationListener);

    /*
     * closing trigger
     */

    private ChangeTrigger<Void> closeTrigger;

    /*
     * column management
     */

    private Function<HeadlineFacade, TreeTableColumn<LineElement, ?>> columnFactory;

    private TwoParamFunction<HeadlineFacade, TreeTableColumn<LineElement, ?>, Boolean> columnMapper =
        (hl, col) -> hl==col.getUserData();

    private Function<TreeTableColumn<LineElement, ?>, HeadlineFacade> reverseMapper =
        col -> (HeadlineFacade)col.getUserData();



    /**
     * Constructor.
     * @param configEnabled    true if configuration panes are displayed
     */
    public ModelTreeTableArea(boolean configEnabled) {
        super("fxml/tableview/tree-table-view.fxml");
        this.configEnabled = configEnabled;
    }

    /**
     * Provide access to the corresponding tree structure. Not null only after
     * the associated tree-structure has been set successfully.
     * @return    null or the equivalent tree structure
     */
    public TreeStructure getTree() {
        return tree;
    }

    /**
     * Returns the {@link TreeTableView} managed by this {@link AbstractPresenter}.
     * @return    the managed {@link TreeTableView}
     */
    public FixableTreeTableView<LineElement> getTable() {
        return table;
    }

    /**
     * Returns the status text of the {@link TableStatistics} associated with this
     * {@link AbstractPresenter}.
     * @return    the status text of the {@link TableStatistics} associated with this {@link AbstractPresenter}
     */
    public StringExpression getStatusTextProperty() {
        return tree.statistics.getTextProperty();
    }

    /**
     * At first, receive the {@link TreeTableView} to manage. Next, initialize
     * the config pane if necessary and finally bind the initial configuration.
     */
    @Override
    public void initializeContent() {
        table = new FixableTreeTableView<>();

        // Replace the first TreeTableView found in the loaded FXML with the FixableTreeTableView
        // at the same child index, keeping its id. If the parent is not a Pane, only the id is
        // copied and the new table is not inserted.
        for (Node node : getNode().lookupAll("TreeTableView")) {
            if (!(node instanceof TreeTableView)) continue;

            table.setId(node.getId());
            Parent parent = node.getParent();
            if (parent instanceof Pane) {
                List<Node> children = ((Pane)parent).getChildren();
                int pos = children.indexOf(node);
                children.set(pos, table);
            }
            break;
        }

        if (configEnabled) {
            configArea = new ModelTreeTableConfigurationArea();
            configPane.getChildren().setAll(configArea.getNode());
            // The configuration area follows the table's horizontal offset.
            configArea.hOffset.bind(table.hOffset);
        }
    }

    /**
     * Initialize the {@link TreeTableView} managed by this {@link AbstractPresenter}.
     * In addition to various initialization steps make sure that any interaction
     * possible with the currently lines in the {@link TreeTableView}.
     * @param tree    the associated TreeStructure
     */
    public void initializeTable(TreeStructure tree) {
        this.tree = tree;

        // tableSupport must exist before initializeColumns, because the column factory reads its
        // cell factory for every column it creates.
        tableSupport = new ElementTableViewSupport(tree, table);
        initializeColumns();
        tree.createStructure();

        ListChangeListener<? super TreeItem<LineElement>> selectionListener =
                c -> {
                    List<? extends TreeItem<LineElement>> list = c.getList();
                    int size = list.size();
                    // Only a single selected line with an evaluation segment yields an element
                    // name. An empty or multiple selection reports the count with a null name.
                    if ((size == 1)) {
                        EvaluationResultSegment element = list.get(0).getValue().getElement();
                        if (element != null) {
                            setSelectedItems(size, element.getElement().toString());
                            return;
                        }
                    }

                    setSelectedItems(size, null);
                };


        FXRunner.runLater(() -> {
            TreeTableView.TreeTableViewSelectionModel<LineElement> selectionModel = table.getSelectionModel();
            selectionModel.setCellSelectionEnabled(true);
            selectionModel.setSelectionMode(SelectionMode.MULTIPLE);

            selectionModel.getSelectedItems().addListener(
                selectionListener
            );

            // Editing and sorting are disabled while in config mode. Any change of that mode, in
            // either direction, drops the current sort order.
            table.editableProperty().bind(tree.config.inConfigModeProperty.not());

            tree.config.inConfigModeProperty.addListener((ChangeListener<Boolean>)(o, old, inConfigMode) ->
                    table.getSortOrder().clear()
            );

            table.setTableMenuButtonVisible(true);
            // The root is hidden, matching findLines, which starts its search at the root's
            // children.
            table.setShowRoot(false);
            // Sorting of the table is delegated to the tree's sorter.
            tree.sorter.setSortPolicy(table);
//noinspection Convert2Lambda
            table.getFocusModel().focusedCellProperty().addListener(
                new ChangeListener<TreeTablePosition<LineElement, ?>>() {
                    @Override
                    public void changed(ObservableValue<? extends TreeTablePosition<LineElement, ?>> o, TreeTablePosition<LineElement, ?> was,
                                        TreeTablePosition<LineElement, ?> focusCell) {

                        CellElement element = null;
                        if (focusCell != null) {
                            // Any null along this lookup chain, such as a column index without a
                            // visible leaf column, is swallowed. Element then stays null and the
                            // line-based branch below is taken.
                            try {
                                element = (CellElement) focusCell.getTreeTableView().getVisibleLeafColumn(focusCell.getColumn())
                                           .getCellObservableValue(focusCell.getRow()).getValue();
                            } catch (NullPointerException e) {}
                        }

                        // activeElements is cleared lazily, only when the first typed element is
                        // added. A focus change that yields no typed element therefore leaves the
                        // previous active elements in place.
                        boolean doClear = true;
                        if ((element == null) || element.elements.isEmpty()) {
                            EvaluationResultSegment line = null;
                            try {
                                // With a null focusCell this throws and is swallowed, so line
                                // stays null and registerFocusElement adds nothing.
                                line = focusCell.getTreeItem().getValue().getElement();
                            } catch (NullPointerException e) {}
                            doClear = registerFocusElement(doClear, line);
                        }
                        else {
                            for (IElement element2 : element.elements) {
                                // walk up the segment hierarchy until the line base is reached
                                while (element2 instanceof EvaluationResultSegment) {
                                    doClear = registerFocusElement(doClear, element2);
                                    if (((EvaluationResultSegment)element2).isLineBase()) break;
                                    element2 = ((EvaluationResultSegment)element2).getParent();
                                }
                            }
                        }

                        tree.findController.setFocusCell((TreeTablePosition<LineElement, CellElement>) focusCell, element);
                    }
                }
            );

            tree.foundCell.addListener(o -> setFocus(tree.foundCell.get()));
            table.setRoot(tree.getRoot());
        });

        if (configArea != null) {
            // The tree structure is handed to the config area after a delay, on the FX thread.
            ExecutionEngine.runInNewThread(
                500,
                () -> FXRunner.runLater(() -> configArea.setTreeStructure(tree))
            );
        }

        // addAndRunListener calls the listener at once with the current active area.
        // registerActiveArea then makes this area active, which fires the listener again with
        // newUnit == this.
        BindUtils.addAndRunListener(GeneralUIObservables.activeArea, weakActivationListener);
        registerActiveArea();
        // Focusing the table makes this area the active one again.
        table.focusedProperty().addListener(o -> {if (table.isFocused()) activated();});
    }

    /**
     * Manage the toggle functionality for a configuration area.
     * The toggle is understood as a means to close and open the configuration area.
     * @param toggled    a {@link BooleanProperty} that is true if the configuration area shall be visible
     * @param bind    true if the binding shall be created and false in case of unbinding
     */
    public void bindConfigToggle(BooleanProperty toggled, boolean bind) {
        if (configArea != null) configArea.bindConfigToggle(toggled, bind);
    }

    /**
     * Register a single {@link EvaluationResultSegment}.
     * @param doClear    true if the {@link GeneralUIObservables#activeElements} list shall be cleared before adding
     * @param element    the element to register
     * @return    an adapted doClear flag
     */
    private boolean registerFocusElement(boolean doClear, IElement element) {
        // Only segments with a typed element are registered. The returned flag becomes false once
        // something was added, so later calls append rather than clear.
        if (element instanceof EvaluationResultSegment) {
            TypedElement te = ((EvaluationResultSegment)element).getTypedElement();
            if (te != null) {
                if (doClear) {
                    doClear = false;
                    GeneralUIObservables.activeElements.clear();
                }

                GeneralUIObservables.activeElements.add(te);
            }
        }

        return doClear;
    }

    /**
     * Set the values for the current selection state of the {@link TableStatistics} of the current tree structure.
     *
     * @param size    the selected lines
     * @param element    the selected {@link TypedElement} id
     */
    private void setSelectedItems(int size, String element) {
        tree.statistics.setSelectedLines(size, element);
    }

    /**
     * Provide the {@link CommandType} that opens an appropriate config dialog for the table.
     * @return    a command type that opens an appropriate table config dialog
     */
    public CommandType getConfigOpeningCommand() {
        return OpenTableConfigDialogJob.COMMAND;
    }

    /**
     * Return a BooleanProperty indicating whether the tree table is currently
     * in configuration mode.
     * @return    a BooleanProperty indicating whether the tree table is currently in config mode
     */
    @Override
    public BooleanProperty inConfigModeProperty() {
        return tree.config.inConfigModeProperty;
    }

    /**
     * Provide the {@link JobContext} stored in the properties of the table.
     * @return    the {@link JobContext}
     */
    @Override
    public JobContext getContext() {
        return (JobContext)table.getProperties().get(JobContext.class);
    }

    /**
     * Provide the find controller of the corresponding {@link TreeStructure}.
     * @return    the find controller
     */
    @Override
    public IFindController getFindController() {
        return tree.findController;
    }

    /**
     * The find handler for {@link ModelTreeTableArea}s is not enabled.
     * @return    false
     */
    @Override
    public boolean canEnableFindHandler() {
        return false;
    }

    /**
     * A {@link ModelTreeTableArea} never reports itself as showing.
     * @return    false
     */
    @Override
    public boolean isShowing() {
        return false;
    }

    /**
     * The current text of a {@link ModelTreeTableArea} is simply the text
     * of the cell which is currently focused.
     * @return    the text of the focused cell
     */
    @Override
    public String getCurrentText() {
        TreeTablePosition<LineElement, ?> pos = table.getFocusModel().getFocusedCell();
        TreeTableView.TreeTableViewSelectionModel<LineElement> model = table.getSelectionModel();

        // Returns null when the focused cell is not among the selected cells.
        if (!model.getSelectedCells().contains(pos)) {
            return null;
        }

        return table.getVisibleLeafColumn(pos.getColumn()).getCellObservableValue(pos.getRow()).getValue().toString();
    }

    /**
     * The given cell shall be focused.
     * @param toGetFocus    the cell that shall be focused
     */
    private void setFocus(TreeStructure.FoundCell toGetFocus) {
        if (toGetFocus != null) {
            FXRunner.runLater(() -> {
                TreeStructure.FoundCell cell = toGetFocus;

                // A found cell may carry only a row index. The line is then taken from that table
                // row, which must be a TreeLine.
                if (cell.line==null) {
                    cell.line = (TreeLine) table.getTreeItem(cell.rowIndex);
                }

                // Ancestors are expanded before the index is read, so the index refers to the line
                // as shown after expansion.
                tree.expandParents(cell.line);
                int index = cell.getIndex();

                table.getSelectionModel().clearAndSelect(index, table.getVisibleLeafColumns().get(cell.colIndex));
                table.scrollTo(index);
                table.scrollToColumnIndex(cell.colIndex);
            });
        }
    }

    /**
     * Method to be called whenever the containing tab becomes active.
     */
    @SuppressWarnings("unused")
    public void activated() {
        if (tree != null) registerActiveArea();
    }

    private void registerActiveArea() {
        GeneralUIObservables.activeArea.set(this);
        // The node may not be in a scene yet, so this waits for the first non-null scene. The
        // listener then removes itself so it runs once, and it marks this area active in the
        // window stored under the WorkbenchWindow.class key of the scene root's properties.
        BindUtils.addAndRunListener(getNode().sceneProperty(), new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Scene> o, Scene was, Scene scene) {
                if (scene != null) {
                    o.removeListener(this);
                    ((IViewTabWindow)scene.getRoot().getProperties().get(WorkbenchWindow.class))
                        .getActiveArea().set(ModelTreeTableArea.this);
                }
            }
        });
    }

    /**
     * Notice, that the curtain over this view was opened or closed.
     * @param open true if the curtain is now open and false if it is now closed.
     */
    public void showCurtain(boolean open) {
        if (configArea != null) {
            configArea.showCurtain(open);
        }
    }

    /**
     * Clean up resources that are associated with this table view area.
     */
    public void closed() {
        tree.dispose();
        // The global active area is cleared only if it still points here, so closing one view does
        // not reset another view's activation.
        if (GeneralUIObservables.activeArea.get()==this) GeneralUIObservables.activeArea.set(null);
        GeneralUIObservables.activeArea.removeListener(weakActivationListener);
        Scene scene = getNode().getScene();
        if (scene != null) {
            ((IViewTabWindow)scene.getRoot().getProperties().get(WorkbenchWindow.class))
                .getActiveArea().set(null);
        }

        closeSubWindows();

        // The close trigger fires last, after this area is detached from the active-area
        // observables. It exists only if getCloseTrigger(true) was called earlier.
        if (closeTrigger != null) closeTrigger.changed(true);
    }

    /**
     * Return a trigger that is informed when this view closes. The view closes
     * if and only if {@link #closed()} was called.
     * @param create true if the trigger shall be created when it does not exist yet
     * @return the trigger that is informed when this view closes, or null if none exists
     */
    public ChangeTrigger<Void> getCloseTrigger(boolean create) {
        if (closeTrigger==null && create) {
            closeTrigger = new ChangeTrigger<>();
        }

        return closeTrigger;
    }

    /**
     * Close all secondary windows. For this default implementation, there are
     * no secondary windows and nothing is done.
     */
    private void closeSubWindows() {
    }

    /**
     * @return statistics for this view.
     */
    @Override
    public TableStatistics getTableStatistics() {
        return tree.statistics;
    }

    /**
     * Check whether lines of the given type are shown in this view.
     */
    public boolean showsElement(TypeDefinition td) {
        return tree.config.hasLineType(td);
    }

    /**
     * Check whether at least one line of this view represents the given element.
     */
    public boolean showElement(TypedElement te) {
        return !findLines(te).isEmpty();
    }

    /**
     * Collect all lines, including nested ones, that represent the given element.
     * @param element    the element to find in a line
     * @return    list of matching lines
     */
    private List<TreeItem<LineElement>> findLines(Object element) {
        List<TreeItem<LineElement>> result = new ArrayList<>();
        findLines(result, tree.getRoot().getChildren(), element);
        return result;
    }

    /**
     * The recursion runs inside the filter predicate, so matches among a line's descendants are
     * appended to result before the matching lines of the current level. A null element yields no
     * lines.
     */
    private void findLines(List<TreeItem<LineElement>> result, List<TreeItem<LineElement>> lines, Object element) {
        if (element != null) {
            result.addAll(
                CollectionsUtil.filter(lines,
                    line -> {
                        findLines(result, line.getChildren(), element);
                        return tree.connector.isLineElement(line.getValue(), element);
                    }
                )
            );
        }
    }

    /**
     * Initialize the table columns by binding them bidirectionally to the configured
     * headlines. For each column, several bindings are set by the column factory.
     */
    private void initializeColumns() {
        ListBinding.bindBidirectionalFx(tree.config.headlines, table.getColumns(),
                                        getColumnFactory(), columnMapper, reverseMapper);
    }

    private Function<HeadlineFacade, TreeTableColumn<LineElement, ?>> getColumnFactory() {
        // The factory is created once and reused for every column the bidirectional list binding
        // creates.
        if (columnFactory==null) {
//noinspection Convert2Lambda
            columnFactory = new Function<HeadlineFacade, TreeTableColumn<LineElement, ?>>() {
                @Override
                public TreeTableColumn<LineElement, ?> apply(HeadlineFacade hl) {
                    TreeTableColumn<LineElement, CellElement> column = new TreeTableColumn<>();
                    // The headline is stored as user data. columnMapper compares it by identity
                    // and reverseMapper casts it back, so every column must carry its own headline
                    // here.
                    column.setUserData(hl);
                    // Jobs such as a rule drop rename headlines off the FX thread.
                    BindUtils.addAndRunListener(hl.name,
                            (ChangeListener<String>) (o, was, name) -> FXRunner.runUIorLater(() -> column.setText(name)));
                    // Visibility flows from the column to the headline, so hiding a column through
                    // the table menu button updates the configuration.
                    hl.visible.bind(column.visibleProperty());

                    ContextIconMenuSupport.addContextMenu(column, "data-table-column-heading",
                                                          x -> isInConfigMode());
                    column.sortableProperty().bind(
                            tree.config.inConfigModeProperty.not());

                    // Width is kept in step both ways. The headline's width sets the preferred
                    // width now and on each change, and the actual column width is written back
                    // truncated, e.g. 120.7 becomes 120.
                    BindUtils.addAndRunListener(hl.width,
                            (ChangeListener<Number>) (o, was, width) -> column.setPrefWidth(width.doubleValue()));

                    column.widthProperty().addListener((o, was, width) -> hl.setWidth(width.intValue()));

                    column.setCellValueFactory(param -> {
                        CellElement cell = param.getValue().getValue().createCell(hl);
                        // A line that creates no cell for this headline gets a null value, which
                        // leaves the cell empty.
                        return cell != null ? cell.observable : null;
                    });

                    column.setCellFactory(tableSupport.getCellFactory());
                    return column;
                }
            };
        }

        return columnFactory;
    }
}
