/*
 * Supplies JavaFX TreeView cell factories that show tree items in several ways: as their text,
 * through a fixed-value or proposal converter, through a cell template, through a formatter, or as
 * explorer entries. Editing goes the same way in each editable variant: the cell checks that
 * SetValueJob is enabled for the tree's job context, opens a popup editor, and sends the committed
 * value through SetValueJob.COMMAND. The converter variants keep one converter per item and tree
 * in the static maps. A cell drops its converter again once it leaves the visible rows. Drag and
 * drop is added only when a DndContribution is registered for the tree's id. addSizeFitter
 * measures the visible cells after the tree changes and resizes the tree and its workbench window
 * to fit the rows.
 */
package de.evbenia.core.ui.controls.table;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FixValueConverter;
import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ProposalConverter;
import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.CommandWithParams;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.jobs.ReorderJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IExplorerEntry;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.ProposingEditor;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.jobsupport.JobContextProvider;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.TreeCellSkin;
import javafx.scene.control.skin.TreeViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Contains the tree based cell functions used by the framework.
 *
 * It is also possible to render cells with a cell template ({@link ICellTemplate}).
 */
public class TreeViewSupport {


    /**
     * The fix value converters. The converters are shared among all TreeCell objects
     * showing the same model object in the same TreeView.
     */
    public static Map<ConverterKey<?>,FixValueConverter<?>> converters=new HashMap<>();

    /**
     * As for {@link #converters} but used for the proposal converters.
     */
    public static Map<ConverterKey<?>,ProposalConverter<?>> proposalConverters=new HashMap<>();


    /**
     * Pseudo class set on explorer cells whose entry is personal.
     */
    static final PseudoClass personal = PseudoClass.getPseudoClass("personal");


    /**
     * Sets a cell factory showing the items' text, editable via a {@link FreeTextEditor}.
     */
    public static <R> void prepareCellFactory(TreeView<R> table) {
        // Passing a null updater makes each cell fall back to the item's toString text.
        prepareCellFactory(table,(Consumer<TreeCell<R>>)null);
    }

    /**
     * As {@link #prepareCellFactory(TreeView)}, but additionally sets the cell id provided for the item.
     */
    public static <R> void prepareCellFactory(TreeView<R> table,Function<R,String> idProvider) {
        // The updater replaces the default text logic, so it must also clear the text of empty
        // cells.
        Consumer<TreeCell<R>> updater = cell -> {
            R item = cell.getItem();
            if (item!=null)
                cell.setText(item.toString());
            else
                cell.setText(null);
            // idProvider is called for empty cells too, with a null item, so it must accept null.
            cell.setId(idProvider.apply(item));
        };
        prepareCellFactory(table,updater);
    }

    /**
     * Prepares for adding a custom cell updater at cell creation time (if provided) and adds cell editing behavior.
     */
    private static <R> void prepareCellFactory(TreeView<R> table,Consumer<TreeCell<R>> updater) {
        // A new anonymous cell is built each time the TreeView asks for one. The updater and the
        // editing behaviour are captured from the enclosing call.
        table.setCellFactory(view -> {
            TreeCell cell = new TreeCell() {

                // The screen position of the last mouse press lets the editor popup open where the
                // user clicked.
                Point2D lastClick;
                {
                    addEventHandler(MouseEvent.MOUSE_PRESSED,
                            event -> lastClick = new Point2D(event.getScreenX(), event.getScreenY()));
                }

                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    // Either the custom updater or the default text logic sets the text, never
                    // both.
                    if (updater!=null)
                        updater.accept(this);
                    else
                        if (item!=null && !empty)
                            setText(item.toString());
                        else
                            setText(null);
                }

                @Override
                public void startEdit() {
                    // A second startEdit call while a popup is already open does nothing.
                    if (isEditing())
                        return;
                    // Editing is allowed only if SetValueJob reports itself enabled for the tree's
                    // current job context. Otherwise the cell never enters edit mode.
                    JobContext ctx = JobContextProvider.getContext(table);
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (! ctx.isEnabled())
                        return;
                    super.startEdit();
                    FreeTextEditor editor = new FreeTextEditor();
                    // The editor's commit and hide callbacks both end the edit. The isEditing
                    // check stops a commit that arrives after the edit was cancelled from sending
                    // a value.
                    editor.setOnCommit(text -> {
                        if (isEditing()) {
                            sendValue(getItem(),text);
                            cancelEdit();
                        }
                    });
                    editor.setOnHide(o -> cancelEdit());
                    editor.show(this,getText(),lastClick);
                }

                // A null text is sent as an empty string. Values that are not strings are dropped
                // silently.
                private void sendValue(Object item,Object txt) {
                    if (txt==null)
                        txt = "";
                    if (txt instanceof String) {
                        SetValueJob.SetValueContext<String> ctx = new SetValueJob.SetValueContext<>(item);
                        // The item itself is used as the target property, so this factory expects
                        // the tree items to be StringProperty instances.
                        ctx.prop = (StringProperty)item;
                        ctx.value = (String)txt;
                        ctx.anchor = this;
                        SetValueJob.COMMAND.execute(ctx);
                    }
                }
            };
            return cell;
        });
    }


    // --------------------------------------------------------------------------------

    /**
     * Uses an {@link FixValueEditor} for editing the property based on the item.
     *
     * @param filteredValues a function returning all fix values that must be applied for the given item
     */
    public static <R,C> Callback<TreeView<R>,TreeCell<R>> forFixValueEditor(Function<R,Property<C>> property,
                                          Function<R,List<C>> filteredValues, List<C> values, Function<C, Object> formatter) {
        // Calls the full variant with no labels, so the editor is built from the formatter.
        return forFixValueEditor(property,filteredValues,values,null,formatter);
    }

    /**
     * Uses an {@link FixValueEditor} for editing the property based on the item.
     *
     * @param filteredValues a function returning all fix values that must be applied for the given item
     */
    public static <R,C> Callback<TreeView<R>,TreeCell<R>> forFixValueEditor(Function<R,Property<C>> property,
                    Function<R,List<C>> filteredValues, List<C> values, II18nMsg[] labels, Function<C, Object> formatter) {
        // The map of editors per view is created once per call of this method and is shared by
        // every cell that the returned factory creates.
        Map<TreeView<R>,FixValueEditor<R,C>> editors = new HashMap<>();
        return view -> {
            TreeCell cell = new TreeCell() {
                @Override
                public void updateIndex(int newIndex) {
                    // An index below zero means the cell no longer shows a row, so its converter
                    // is removed from the shared map. If the cell held no item, building the key's
                    // hash throws a NullPointerException, which is ignored on purpose.
                    if (newIndex<0) {
                        try {
                            converters.remove(getConverterKey((R)getItem(), view));
                        } catch (Exception e) {
                            if (! (e instanceof NullPointerException))
                                e.printStackTrace();
                        }
                    }
                    super.updateIndex(newIndex);
                }
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        // Items that are already string expressions are shown as they are, without
                        // a converter.
                        if (item instanceof StringExpression) {
                            setText(((StringExpression)item).get());
                        } else {
                            // The converter is created on first display and reused afterwards. The
                            // key matches only the same item instance in the same view, so equal
                            // but distinct items get separate converters.
                            ConverterKey key = getConverterKey((R)item, view);
                            FixValueConverter<?> converter = converters.get(key);
                            if (converter == null) {
                                converter = new FixValueConverter<>(property.apply((R)item), values, formatter);
                                converters.put(key, converter);
                            }
                            setText(converter.get());
                        }
                    } else {
                        setText(null);
                    }
                }
                @Override
                public void startEdit() {
                    if (isEditing())
                        return;
                    JobContext ctx = JobContextProvider.getContext(view);
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (! ctx.isEnabled())
                        return;
                    // If labels and formatter are both null, no editor can be built, and the cell
                    // stays out of edit mode.
                    FixValueEditor editor = editors.get(view);
                    if (editor==null) {
                        if (labels!=null)
                            editor = new FixValueEditor(filteredValues, values, labels);
                        else if (formatter!=null)
                            editor =  new FixValueEditor(filteredValues, values, formatter);
                        if (editor == null)
                            return;
                    }
                    super.startEdit();
                    editor.onCommit = value -> sendValue(getItem(), value);
                    editor.onHide = o -> cancelEdit();
                    // The element passed to the editor is the string value for string expressions.
                    // Otherwise it is the converter's current element, which assumes updateItem
                    // has already created the converter for this item.
                    Object value = getItem();
                    Object element = value instanceof StringExpression ? ((StringExpression)value).get()
                            : converters.get(getConverterKey((R)value, view)).getElement();
                    // If the editor refuses to show, the edit started just before is rolled back.
                    if (! editor.show(this,value, element))
                        cancelEdit();
                }

                private void sendValue(Object item, Object value) {
                    // The converter is set as the property, so SetValueJob writes the chosen value
                    // through it and the converter maps it back to the item's property.
                    SetValueJob.SetValueContext ctx = new SetValueJob.SetValueContext(item);
                    FixValueConverter<?> converter = converters.get(getConverterKey((R)item,view));
                    ctx.prop = converter;
                    ctx.value = value;
                    ctx.anchor = this;
                    SetValueJob.COMMAND.execute(ctx);
                }
            };
            return cell;
        };
    }

    /**
     * Builds a key that is compared by identity, so a new key object matches an existing map entry
     * when it holds the same element and view.
     */
    private static <R> ConverterKey<R> getConverterKey(R element, TreeView<R> view) {
        return new ConverterKey<>(element,view);
    }


    // --------------------------------------------------------------------------------

    /**
     * For using an {@link ProposingEditor} where any value can be set or one of the proposals.
     */
    public static <R,C extends Comparable<? super C>> Callback<TreeView<R>,TreeCell<R>> forProposalEditor(
            Function<R,Property<C>> property, Function<R,List<C>> proposals, Function<R,Function<String,C>> creator,
            Function<C, Object> formatter) {
        // As in forFixValueEditor, this map holds one editor per view. Here the editor is also
        // stored on first use, so every cell of a view reuses it.
        Map<TreeView<R>,ProposingEditor<C>> editors = new HashMap<>();
        return view -> {
            TreeCell cell = new TreeCell() {

                @Override
                public void updateIndex(int newIndex) {
                    // Frees the proposal converter of a cell that leaves the visible rows. The
                    // NullPointerException for a cell without an item is ignored.
                    if (newIndex<0) {
                        try {
                            proposalConverters.remove(getConverterKey((R)getItem(), view));
                        } catch (Exception e) {
                            if (!(e instanceof NullPointerException))
                                e.printStackTrace();
                        }
                    }
                    super.updateIndex(newIndex);
                }

                Point2D lastClick;
                {
                    addEventHandler(MouseEvent.MOUSE_PRESSED,
                            event -> lastClick = new Point2D(event.getScreenX(), event.getScreenY()));
                }

                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item!=null && !empty) {
                        if (item instanceof StringExpression) {
                            setText(((StringExpression) item).get());
                        } else {
                            ConverterKey key = getConverterKey((R)item, view);
                            ProposalConverter<?> converter = proposalConverters.get(key);
                            if (converter == null) {
                                // The converter joins the item's property with a creator that
                                // turns free text into a value of type C for this item.
                                converter = new ProposalConverter<>(property.apply((R)item),
                                                                    creator.apply((R)item), formatter);
                                proposalConverters.put(key, converter);
                            }
                            setText(converter.get());
                        }
                    } else {
                        setText(null);
                    }
                }

                @Override
                public void startEdit() {
                    if (isEditing())
                        return;
                    JobContext ctx = JobContextProvider.getContext(view);
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (!ctx.isEnabled())
                        return;
                    super.startEdit();
                    // The editor is reused per view, so the commit callback and the proposals are
                    // replaced on every edit to point at this cell and item.
                    ProposingEditor editor = editors.get(view);
                    if (editor==null)
                        editors.put(view,editor = new ProposingEditor<>(formatter));
                    editor.setOnCommit(value -> sendValue(getItem(), value));
                    // The proposals are computed fresh from the current item each time editing
                    // starts.
                    editor.setProposals(proposals.apply((R)getItem()));
                    editor.show(this,getText(), lastClick);
                }

                private void sendValue(Object item, Object value) {
                    // The edit ends before the value is sent. The converter first maps the raw
                    // editor value through valueSelected, and its result from getSelected becomes
                    // the value that SetValueJob writes.
                    cancelEdit();
                    SetValueJob.SetValueContext ctx = new SetValueJob.SetValueContext(item);
                    // The converter must already exist for this item and view, which updateItem
                    // ensures while the cell shows the item.
                    ProposalConverter converter = proposalConverters.get(getConverterKey((R)item,view));
                    ctx.prop = converter;
                    converter.valueSelected(value);
                    ctx.value = converter.getSelected();
                    ctx.anchor = this;
                    SetValueJob.COMMAND.execute(ctx);
                }
            };
            return cell;
        };
    }


    // --------------------------------------------------------------------------------

    /**
     * For using an {@link ICellTemplate}.
     */
    public static <R> Callback<TreeView<R>,TreeCell<R>> forTemplate(Function<R, ICellTemplate<R>> creator,
                                                                     Consumer<ICellTemplate<R>> releaser) {
        // Templates are created once per cell and then reused. Only setItem is called when the
        // cell later shows another item.
        return view -> {
            TreeCell cell = new TreeCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item!=null && !empty) {
                        Node node = getGraphic();
                        if (node==null) {
                            try {
                                // If the creator throws, the error is printed and the cell gets no
                                // graphic for this item. A later update tries to create the
                                // template again.
                                ICellTemplate template = (ICellTemplate)creator.apply((R)item);
                                node = template.getNode();
                                // The template is stored in the node's properties under the
                                // ICellTemplate class key, so later updates and the releaser can
                                // find it from the graphic alone.
                                node.getProperties().put(ICellTemplate.class, template);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ((ICellTemplate<R>)node.getProperties().get(ICellTemplate.class)).setItem((R)getItem());
                        }
                        setGraphic(node);
                    } else {
                        Node node = getGraphic();
                        // When the cell becomes empty, its template is handed to the releaser
                        // before the graphic is dropped. A following non-empty update then builds
                        // a new template.
                        if (node!=null)
                            releaser.accept((ICellTemplate<R>)node.getProperties().get(ICellTemplate.class));
                        setGraphic(null);
                    }
                }
            };
            return cell;
        };
    }


    // --------------------------------------------------------------------------------

    /**
     * Format the item object in order to render it.
     *
     * @param formatter this converts the item object into an appropriate object for rendering
     *      (may be null for using the item's string representation).
     *      It is safe to use {@link StringExpression}s or {@link II18nMsg}s.
     * @param otherSettings any additional modification to the cell after creation (may be null)
     */
    public static <R> Callback<TreeView<R>,TreeCell<R>>  forFormatter(Function<R,Object> formatter,
                                                                       Consumer<TreeCell<R>> otherSettings) {
        return view -> {
            // getCell wraps the creation so that drag and drop support is added when a
            // contribution exists for the tree.
            TreeCell cell = getCell(view, () -> new TreeCell() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    // The previous empty state is read before super.updateItem changes it, so an
                    // already empty cell is not cleared again.
                    boolean wasEmpty = isEmpty();
                    super.updateItem(item, empty);
                    // StringExpressions and II18nMsgs are bound to the cell text
                    if (!empty && item != null) {
                        // Without a formatter the item's toString is shown. A formatter returning
                        // null shows an empty string instead.
                        Object text = formatter!=null ? formatter.apply((R)item) : null;
                        // A reused cell may still be bound to the text of its previous item.
                        textProperty().unbind();
                        if (text instanceof StringExpression)
                            textProperty().bind((StringExpression) text);
                        else if (text instanceof II18nMsg)
                            textProperty().bind(((II18nMsg) text).text());
                        else
                            setText(text!=null ? text.toString() : (formatter==null) ? item.toString() : "");
                    } else if (!wasEmpty) {
                        // An unbind is needed before setText, because setting a bound text
                        // property throws an exception.
                        textProperty().unbind();
                        setText("");
                    }
                }

            });
            // The extra settings run once, when the cell is created, not on every update.
            if (otherSettings != null)
                otherSettings.accept((TreeCell<R>)cell);
            return (TreeCell<R>)cell;
        };
    }


    private static <R,C> TreeCell<R> getCell(TreeView<R> view, Supplier<TreeCell<R>> creator) {
        TreeCell<R> cell = creator.get();
        // The contribution is looked up by the tree's id. Its first type is the drag format and
        // its second the accepted drop format.
        DndContribution contrib = ContributionManager.getDefault().dnds.get(view.getId());
        if (contrib != null) {
            String[] types = contrib.getTypes();
            // Each drag starts a DropContext for this view.
            DNDSupport.addDragSupport(cell, types[0], (ref, df) -> new DropContext(view), view);
            DNDSupport.addDropSupport(cell, view, types[1], getDropConsumer(cell, contrib.getCommand()));
        }
        return cell;
    }

    private static <R,C> DNDSupport.DropConsumer getDropConsumer(TreeCell<R> cell, CommandWithParams cmd) {
        return (ref,ctx) -> {
            // A drop with no source elements does nothing: no target is set and the selection is
            // unchanged.
            List<Object> sourceCells = ctx.getSourceElements();
            if (sourceCells.isEmpty())
                return;
            // The target is the item under this cell. The row is selected before the command runs,
            // so the command sees the drop target as the selection.
            ctx.setTargetNode(cell.getTreeView(),(R)cell.getItem());
            cell.getTreeView().getSelectionModel().clearAndSelect(cell.getIndex());
            if (cmd!=null) {
                // sameTable is true when the drag started in this same tree.
                ctx.sameTable = (ref == cell.getTreeView());
                cmd.execute(ctx);
            }
        };
    }

    // --------------------------------------------------------------------------------

    /**
     * Sets a cell factory for explorer entries. A double click executes the command contributed
     * for the tree's id, the entry names are editable and the entries can be reordered via drag and drop.
     */
    public static <R extends IExplorerEntry> void forExplorerCell(TreeView<R> tree) {
        // The explorer cell splits clicks into double-click commands and click-to-edit, binds its
        // text and pseudo class to the entry, and reorders entries by drag and drop.
        tree.setCellFactory(view -> {
            TreeCell cell = new TreeCell() {

                private Point2D lastClick;
                // Runs the double-click command contributed for the tree's id with the cell's
                // entry as context. It does nothing on empty cells or when no command is
                // registered.
                void handleDblCKick() {
                    if (isEmpty())
                        return;
                    EntryContribution contrib = CommandManager.getDefault().dblClicks.get(view.getId());
                    if (contrib!=null) {
                        CommandWithParams cmd = contrib.getCommand();
                        if (cmd!=null) {
                            JobContext ctx = new JobContext(getItem());
                            ctx.anchor = this;
                            cmd.execute(ctx);
                        }
                    }
                }

                // The two flags form a small click state machine. isAlreadyOneClick is set during
                // the double-click period after a first click, and isEditPeriod is set once that
                // period has ended without a second click.
                boolean isAlreadyOneClick;
                boolean isEditPeriod;
                {
                    // consume released events outside of the disclosure node
                    addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
                        Node disclosureNode = getDisclosureNode();
                        // Release events are consumed unless they fall inside the disclosure node,
                        // so the cell's default release handling only reacts to expand and
                        // collapse clicks.
                        if (disclosureNode==null || ! disclosureNode.getBoundsInParent().contains(event.getX(),event.getY()))
                            event.consume();
                    });
                    // a second click within the double click period executes the command,
                    // a click within the edit period starts editing
                    addEventHandler(MouseEvent.MOUSE_PRESSED,event -> {
                        lastClick = new Point2D(event.getScreenX(),event.getScreenY());
                        if (event.getButton() == MouseButton.PRIMARY) {
                            Node disclosureNode = getDisclosureNode();
                            // Presses on the disclosure node are left to expand and collapse, and
                            // do not count for double click or editing.
                            if (disclosureNode==null || ! disclosureNode.getBoundsInParent().contains(event.getX(),event.getY())) {
                                // Example: a click at time 0 sets isAlreadyOneClick and starts the
                                // timer. A second click before DOUBLECLICK_PERIOD runs the
                                // command. Without it, the timer switches to the edit period, and
                                // the next click on a non-empty cell starts editing, however late
                                // it comes.
                                if (isAlreadyOneClick)
                                {
                                    handleDblCKick();
                                    isAlreadyOneClick = false;
                                } else if (isEditPeriod) {
                                    isEditPeriod = false;
                                    if (!isEmpty())
                                        startEdit();
                                } else {
                                    isAlreadyOneClick = true;
                                    // A new non-daemon timer is made per first click and cancelled
                                    // inside its own task after it fires once.
                                    Timer t = new Timer("doubleclickTimer", false);
                                    t.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            t.cancel();
                                            // no second click within the period: the next click starts editing
                                            if (isAlreadyOneClick) {
                                                isAlreadyOneClick = false;
                                                isEditPeriod = true;
                                            }
                                        }
                                    },EditSupport.DOUBLECLICK_PERIOD);
                                }
                            }
                        }
                    });

                }

                // Puts the personal pseudo class on or off as the protector's personal flag
                // changes.
                private ChangeListener<Boolean> personalListener = (observable,oldValue,newValue) -> pseudoClassStateChanged(personal,newValue);
                // When an entry's protector is replaced, the listener moves from the old
                // protector's personal flag to the new one. addAndRunListener also applies the
                // current flag at once.
                private ChangeListener<IViewProtector> protectorListener = (observable,oldValue,newValue) -> {
                    IViewProtector was = oldValue;
                    IViewProtector protector = newValue;
                    if (was!=null)
                        was.personal().removeListener(personalListener);
                    if (protector!=null)
                        BindUtils.addAndRunListener(protector.personal(),personalListener);
                };

                // Listeners are detached from the previous entry before super.updateItem replaces
                // it. Otherwise a reused cell would still follow the old entry's protector and
                // switch the pseudo class wrongly.
                protected void updateItem(IExplorerEntry item, boolean empty) {
                    IExplorerEntry old = (IExplorerEntry)getItem();
                    // the listeners of the previous item must be removed
                    if (old!=null && old.protectorProperty()!=null) {
                        IViewProtector protector = old.protectorProperty().get();
                        if (protector!=null)
                            protector.personal().removeListener(personalListener);
                        old.protectorProperty().removeListener(protectorListener);
                        pseudoClassStateChanged(personal, false);
                    }
                    super.updateItem(item, empty);
                    if (item!=null) {
                        // The text is bound to the entry's name through an FxWrapper, so renames
                        // show up at once.
                        textProperty().bind(new FxWrapper(item.getNameProperty()));
                        if (item.protectorProperty()!=null)
                            BindUtils.addAndRunListener(item.protectorProperty(),protectorListener);
                    } else {
                        textProperty().unbind();
                        setText("");
                    }
                    String id = item!=null ? item.getStyleId() : null;
                    // The style id comes from the entry. An empty string is used when the entry
                    // gives none.
                    setId(id!=null?id:"");
                }

                @Override
                protected void updateItem(Object item, boolean empty) {
                    updateItem((IExplorerEntry)item, empty);
                }

                @Override
                public void startEdit() {
                    if (isEditing())
                        return;
                    JobContext ctx = JobContextProvider.getContext(tree);
                    SetValueJob.COMMAND.initializeContext(ctx);
                    if (! ctx.isEnabled())
                        return;
                    super.startEdit();
                    FreeTextEditor editor = new FreeTextEditor();
                    editor.setOnCommit(text -> {
                        // Only null or string results are applied, and only while still editing.
                        // The new name goes to the entry's name property through SetValueJob.
                        if (isEditing() && (text==null || text instanceof String)) {
                            SetValueJob.SetValueContext<String> valueCtx = new SetValueJob.SetValueContext<>(getItem());
                            valueCtx.prop = ((IExplorerEntry)getItem()).getNameProperty();
                            valueCtx.value = (String)text;
                            valueCtx.anchor = this;
                            SetValueJob.COMMAND.execute(valueCtx);
                            cancelEdit();
                        }
                    });
                    editor.setOnHide(o -> cancelEdit());
                    // size the cell to the tree width before showing the editor
                    resize(view.getWidth(), getHeight());
                    editor.show(this,getText(),lastClick);
                }
            };
            DndContribution contrib = ContributionManager.getDefault().dnds.get(view.getId());
            if (contrib!=null) {
                String[] types = contrib.getTypes();
                // Checks with ReorderJob whether a drag or drop is allowed for this cell's entry.
                // The onDrag flag is passed to the job as its params string.
                DropContext.AllowedPredicate<Object> allowed = (t,onDrag) -> {
                    JobContext ctx = new JobContext(cell.getItem());
                    ctx.anchor = tree;
                    ctx.params = ""+onDrag;
                    ReorderJob.COMMAND.initializeContext(ctx);
                    return ctx.isEnabled();
                };
                // the dragged elements are the selected entries of the same kind (container or not) as the first one
                DNDSupport.addDragSupport(cell, types[0], (ref, df) -> {
                    DropContext ctx = new DropContext(view);
                    // Without a data format the drag context stays empty, and no source elements
                    // are collected.
                    if (df==null)
                        return ctx;

                    List<TreeItem<R>> selected = cell.getTreeView().getSelectionModel().getSelectedItems();
                    Boolean[] isContainer = new Boolean[1];
                    // Within the same tree each selected entry is wrapped with its parent entry
                    // and containing list, so the reorder job knows where it came from. Drags from
                    // other sources get the bare entries.
                    ctx.sourceElements = selected.stream().map(t -> {
                        R r = t.getValue();
                        return (ref==view) ? new ReorderJob.ItemWrapper(r,t.getParent().getValue(),
                                                                          r.getContainingList(true)) : r;
                    }).filter(o -> {
                        Object r = o instanceof ReorderJob.ItemWrapper ? ((ReorderJob.ItemWrapper)o).element : o;
                        if (isContainer[0]==null)
                            isContainer[0] = r instanceof ExplorerEntryContainer;
                        if (o!=null && isContainer[0]==(r instanceof ExplorerEntryContainer))
                            return true;
                        return false;
                    }).collect(Collectors.toList());
                    return ctx;
                },view,allowed);

                DNDSupport.DropConsumer dropConsumer = (ref,sourceCtx) -> {
                    // Drops from other trees are ignored. This is also why the source elements can
                    // be cast to ItemWrapper below.
                    if (ref!=view)
                        return;
                    IExplorerEntry target = (IExplorerEntry)cell.getItem();
                    boolean isContainerTarget = target instanceof ExplorerEntryContainer;
                    boolean isContainerSource = ((ReorderJob.ItemWrapper)sourceCtx.getSourceElements().get(0)).element instanceof ExplorerEntryContainer;

                    // containers cannot be dropped on entries that are no containers
                    if (! isContainerTarget && isContainerSource)
                        return;
                    // Example: a plain entry dropped on a container gives kinds that differ, so
                    // the context target is null, the owner is the container, and the list is the
                    // container's getContainingList(false). A plain entry dropped on a plain entry
                    // targets that entry, and the owner is the target's parent.
                    ReorderJob.ReorderContext ctx = new ReorderJob.ReorderContext(isContainerTarget==isContainerSource ? target : null);
                    ctx.dropped = sourceCtx.getSourceElements();
                    // Dropped containers get no owner.
                    ctx.owner = (! isContainerSource) ? (isContainerTarget ? target : cell.getTreeItem().getParent().getValue()) : null;
                    ctx.list = target.getContainingList(isContainerTarget==isContainerSource);
                    ctx.anchor = tree;
                    ctx.elementManager = JobContextProvider.getContext(tree).getElementManager();
                    ReorderJob.COMMAND.execute(ctx);
                    // After the reorder, the moved elements are selected again in the tree.
                    Utils.selectElements(view,ctx.getElements());
                };

                DNDSupport.addDropSupport(cell,view,types[1],dropConsumer,allowed);
            }
            // The context menu handler uses the tree's id, as the contributions above do.
            ContextIconMenuSupport.addContextMenuHandler(cell, view.getId());
            return cell;
        });
    }

    // --------------------------------------------------------------------------------

    /**
     * Causes the tree to be resized after changing the size of its content in order to display
     * all tree rows without scrolled (and wasted) view port.
     */
    public static void addSizeFitter(TreeView table,boolean doWidth,boolean doHeight) {
        // The listener is stored in the tree's properties, so calling this again on the same tree
        // adds no second handler.
        EventHandler listener = (EventHandler)table.getProperties().get("OPTIMAL_SIZE_LISTENER");
        if (listener==null) {
            table.getProperties().put("OPTIMAL_SIZE_LISTENER",
                    listener = new EventHandler<TreeItem.TreeModificationEvent>() {
                int lastSize = -1;

                @Override
                public void handle(TreeItem.TreeModificationEvent e) {
                    int size = table.getExpandedItemCount();
                    // Fitting runs only when the number of expanded items has changed. lastSize
                    // starts at -1, which forces the first run.
                    if (lastSize < 0 || size - lastSize != 0) {
                        lastSize = size;
                        setOptimalSize(table, doWidth, doHeight, 1);
                    }
                }
            });
            // The handler is attached to the current root, so the tree must have a root when this
            // is called. A root set later is not watched.
            table.getRoot().addEventHandler(TreeItem.expandedItemCountChangeEvent(), listener);
            // fit the size initially
            listener.handle(null);
        }
    }

    /**
     * Runs on the FX thread, where the cells can be measured. Retries are queued while no visible
     * cell exists yet.
     */
    private static void setOptimalSize(TreeView table,boolean doWidth,boolean doHeight,int counter) {
        FXRunner.runLater(() -> {
            int lCount = table.getExpandedItemCount();
            TreeViewSkin skin = (TreeViewSkin) table.getSkin();
            VirtualFlow<TreeCell> flow = (VirtualFlow<TreeCell>) ((skin!=null) ? skin.getNode().lookup("#virtual-flow") : null);
            TreeCell tmpl = (flow!=null) ? flow.getFirstVisibleCell() : null;
            // Example: counter starts at 1, so an empty tree retries until counter 5. A tree with
            // expanded items keeps retrying until counter 10, after which measuring goes ahead
            // even without a visible cell.
            if (tmpl==null && (counter<5 || (lCount>0 && counter<10))) {
                setOptimalSize(table,doWidth,doHeight,counter+1);
                return;
            }
            // Nothing is measured while the tree has no skin yet.
            if (flow==null)
                return;
            double height = 0;
            double width = 0;
            double cellHeight = 0;
            // Rows without a visible cell or skin add the height of the previously measured row
            // again, because cellHeight is reset only for measured cells.
            for (int i=0;i<lCount;++i) {
                TreeCell cell = flow.getVisibleCell(i);
                SkinBase cellSkin = (cell!=null) ? (SkinBase)cell.getSkin() : null;
                if (cellSkin!=null) {
                    cellHeight = 0;
                    if (doWidth) {
                        double indentWidth = 0;
                        TreeItem treeItem = cell.getTreeItem();
                        int nodeLevel = table.getTreeItemLevel(treeItem);
                        // When the root is hidden, the top visible level is shown without indent,
                        // so one level is taken off.
                        if (!table.isShowRoot()) {
                            --nodeLevel;
                        }
                        double indentPerLevel = 10;
                        indentPerLevel = ((TreeCellSkin)cellSkin).getIndent();

                        // Example: a cell at level 2 with the root hidden and an indent of 10 gets
                        // 1 × 10 + 20 = 30 pixels, plus the width of the item's graphic, before
                        // its content width.
                        indentWidth += ((double)nodeLevel) * indentPerLevel;
                        // approximate width of the disclosure node
                        indentWidth += 20;
                        Node graphic = treeItem!=null ? treeItem.getGraphic() : null;
                        indentWidth += (graphic==null) ? 0 : graphic.prefWidth(height);

                        // The cell's left and right insets plus the indent are added on top of the
                        // width that computePrefWidth measures for the cell.
                        double cellWidth = TableViewSupport.computePrefWidth(cell,
                                cell.snappedRightInset() + cell.snappedLeftInset()+ indentWidth);
                        width = Math.max(width, cellWidth);
                        if (doHeight)
                            cellHeight = cell.prefHeight(-1.0);
                    } else if (doHeight) {
                        cellHeight = cell.prefHeight(cell.getWidth());
                    }
                }
                height += cellHeight;
            }
            if (doWidth) {
                width+=table.getInsets().getLeft()+table.getInsets().getRight();
                table.setPrefWidth(width);
            } else {
                // When the width is not fitted and the tree is wider than its flow, room is
                // reserved for the horizontal scroll bar by adding its preferred height once.
                if (table.getWidth()>flow.getWidth()) {
                    search:
                    for (Node node : flow.lookupAll(".scroll-bar")) {
                        if (((ScrollBar) node).getOrientation() == Orientation.HORIZONTAL) {
                            height += node.prefHeight(-1.0);
                            break search;
                        }
                    }
                }
            }
            if (doHeight) {
                height +=table.getInsets().getTop()+table.getInsets().getBottom();
                table.setPrefHeight(height);
            }
            // let the window adapt to the new optimal size
            ((WorkbenchWindow)table.getScene().getRoot().getProperties().get(WorkbenchWindow.class)).fitOptimalSize();
        });
    }



    // --------------------------------------------------------------------------------

    private static class ConverterKey<R> {
        /**
         * The key holds both the item and the view, so the same item shown in two trees gets two
         * converters.
         */
        private R element;
        private TreeView<R> view;
        public ConverterKey(R element,TreeView<R> view) {
            this.element = element;
            this.view = view;
        }
        @Override
        public int hashCode() {
            // The hash is built from both hash codes. Equal keys hold the same instances, so they
            // always hash alike. A null element throws here.
            return element.hashCode()<<32+view.hashCode();
        }
        @Override
        public boolean equals(Object o) {
            if (!( o instanceof ConverterKey))
                return false;
            ConverterKey<R> other = (ConverterKey<R>)o;
            // Identity comparison, not equals, decides whether two keys match.
            if (this.element==other.element && this.view==other.view)
                return true;
            else
                return false;
        }
    }

}
