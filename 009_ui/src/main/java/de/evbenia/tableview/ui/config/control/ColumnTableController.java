package de.evbenia.tableview.ui.config.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.FxProperty;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.config.view.ColumnRuleField;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

/**
 * This class deals with the model of the rule table of the table configuration.
 * Here the relation between headlines ({@link HeadlineFacade}) and {@link ColumnFacade}s is managed.
 * Changes in the set of headlines or in the set of columns, which belong to a headline, lead to updates of the
 * corresponding items of {@link #lineItems} and {@link #columns}. Those are used to display the current rule
 * configuration.
 * In order to change rules there is a column editor {@link ColumnRuleField}, which is used in the table cells
 * of the rule columns ({@link #ruleColumns}).
 */
public class ColumnTableController {
    
    public class ColumnLineElement{
        private final HeadlineFacade hl;
        private final ObjectBinding<HeadlineFacade> hlProp;
        private final Map<TypeDefinition,ObjectProperty<ColumnFacade>> colProps = new HashMap<>();
        
        public ColumnLineElement(final HeadlineFacade hl) {
            this.hl = hl;
            // The value is always the same headline instance, but the binding invalidates when the
            // name changes, so heading cells refresh on a rename.
            this.hlProp = Bindings.createObjectBinding(() -> hl, hl.name);
        }
        
        /**
         * Returns an {@link ObjectProperty}<{@link ColumnFacade}>, which keeps the current representation of
         * a specific {@link ColumnFacade}. The instance depends on the corresponding headline and the
         * given {@link TypeDefinition}.
         */
        public ObjectProperty<ColumnFacade> getColumnFacadeProperty(final TypeDefinition td){
            // The property is created lazily and then cached per type. Later updates go through
            // setColumn on this same instance, which the cell value factory returned.
            ObjectProperty<ColumnFacade> col = colProps.get(td);
            if ( col == null ) {
                final ColumnFacade facade = controller.getColumn(td,hl);
                colProps.put(td, col = new SimpleObjectProperty<>(facade) );
            }
            return col;
        }
        
        /**
         * Replaces the {@link ColumnFacade} for a specific given {@link TypeDefinition}.
         */
        public void setColumn(final TypeDefinition td, final ColumnFacade column){
            getColumnFacadeProperty(td).set(column);
        }
        
    }
    
    public static class Column extends TableColumn<ColumnLineElement,ColumnFacade>{
        public TypeDefinition td;
        public Column(final TypeDefinition td) {
            // td is what columnMapper compares by identity to reuse a column for an affected type.
            this.td = td;
            setEditable(false);
        }
    }

    private static final String COLUMN_RULE_FIELD_ID = "column-rule-cell";
    
    /**
     * Parent controller of the table configuration.
     * It delivers the headers, the list of {@link ColumnsContainerFacade} and it is responsible to change the
     * corresponding underlying data model in case of changes of rule configurations.
     * 
     * @see TableConfigController
     */
    public final TableConfigController controller;
    
    private final ObjectProperty<TypeDefinition> selectedType = new SimpleObjectProperty<>();
    
    /**
     * Items for the headline and rule columns of {@link #controller}
     */
    public final TransactionalList<ColumnLineElement> lineItems = new TransactionalList<>();
    /**
     * headline and rule columns
     */
    public final TransactionalList<TableColumn<ColumnLineElement,?>> columns = new TransactionalList<>();
    
    private final TransactionalList<Column> ruleColumns = new TransactionalList<>();
    
    /**
     * Indicator, 
     * whether there should be several columns,
     * each representing one affected type, or just a single column for the current selected type.
     */
    public final BooleanProperty singleType = new SimpleBooleanProperty(true);
    private BooleanProperty singleTypeValue;
    private TableColumn<ColumnLineElement, HeadlineFacade> headingColumn;
    private TableColumn<ColumnLineElement, ColumnFacade> ruleColumn;
    private II18nMsg headingKey;
    private LineFacade selectedLine;

    
    private TwoParamFunction<HeadlineFacade,ColumnLineElement, Boolean> lineMapper = 
            (hl, col) -> hl == col.hl;
    private Function<HeadlineFacade, ColumnLineElement> lineFactory = hl -> new ColumnLineElement(hl);
    private TwoParamFunction<TypeDefinition, Column, Boolean> columnMapper = 
            (td,col) -> td == col.td;
    private Function<TypeDefinition, Column> columnFactory = (td) -> {
        Column column = new Column(td);
        column.setCellValueFactory(cellData -> 
            cellData.getValue().getColumnFacadeProperty(td)
        );
        column.setCellFactory(
            TableViewSupport.forTemplate(cell -> {
                final ColumnRuleField template = new ColumnRuleField();
                template.setId(COLUMN_RULE_FIELD_ID);
                return template;
        }));
        // This needs headingKey and ruleColumn to be set. initializeColumns assigns both before
        // anything can run this factory.
        column.textProperty().bind(new I18NMessage(headingKey, new Object[]{td.getName()}).text());
        // Each rule column takes the id of the template rule column.
        column.setId(ruleColumn.getId());
        column.setSortable(false);
        return column;
    };
    private ListBinding<HeadlineFacade, ColumnLineElement> linesBinding;
    private ListBinding<TableColumn<ColumnLineElement, ?>, TableColumn<ColumnLineElement,?>>
        columnsBinding;
    private ListBinding<TypeDefinition, Column> ruleColumnsBinding;
    
    /**
     * Listener for line rule changes of the parent controller.
     * 
     * @see {@link ChangeTrigger}
     * @see {@link TableConfigController#lineRuleChanged}
     */
    private ChangeTrigger.Listener<LineFacade> lineRuleListener = c -> {
        final LineFacade line = c.getData();
        // Only the currently selected line is refreshed, which re-reads its resulting type.
        if ( line != null && line == selectedLine ) {
            this.setSelectedLine(line);
        }
    };
    
    InvalidationListener ruleColumnsListener = new InvalidationListener() {
        
        @Override
        public void invalidated(Observable o) {
            final boolean single = singleType.get();
            if ( single ) {
                // The binding of the multi-type mode is released.
                if ( ruleColumnsBinding != null ) {
                    ruleColumnsBinding.unbind();
                }
                setSingleColumn();
            } else {
                // Each switch to multi-type mode creates a new binding from the affected types.
                ruleColumnsBinding = ListBinding.bind(controller.affectedTypes, ruleColumns, 
                        columnFactory, columnMapper );
            }
            
        }
    };
    
    private ListChangeListener<ColumnsContainerFacade> colContainerListener = c -> {
        while ( c.next() ) {
            for (ColumnsContainerFacade container : c.getRemoved()) {
                final ListChangeListener<ColumnFacade> l = getColumnListener(container.getTd(), false);
                // A container whose type never got a listener yields null here, and nothing is
                // removed.
                if ( l != null )
                    container.columns.removeListener(l);
            }
            for (ColumnsContainerFacade container : c.getAddedSubList()) {                 
                BindUtils.addAndRunListener(container.columns, getColumnListener(container.getTd(), true));
            }
        }
    };
    
    private Map<TypeDefinition,ListChangeListener<ColumnFacade>> columnListeners = new HashMap<>();
    
    private InvalidationListener columnsListener = o -> {
        // The list is rebuilt inside one transaction, so the heading column always comes first,
        // followed by the rule columns in their current order.
        columns.startTransaction();
        columns.clear();
        columns.add(headingColumn);
        columns.addAll(ruleColumns);
        columns.commitTransaction();
    };
    
    public ColumnTableController(final TableConfigController controller) {
        this.controller = controller;
    }
    
    public void setSelectedLine(final LineFacade line){
        // A null line, or a line without a resulting type, leaves the current selected type
        // unchanged.
        if ( line != null ){
            this.selectedLine = line;
            final TypeDefinition type = line.getResultingType();
            if ( type != null ){
                selectedType.set(type);
            }
        }
    }
    
    /**
     * Initialize the bindings for {@link #lineItems} and {@link #columns}.
     */
    public void initialize(
            final TableColumn<ColumnLineElement, HeadlineFacade> headingColumn,
            final TableColumn<ColumnLineElement, ColumnFacade> ruleColumn,
            final BooleanProperty singleTypeValue,
            final ObservableList<TableColumn<ColumnLineElement, ?>> columnItems) {
        // The columns must be initialized first, because the listener run there uses the column
        // factory, which reads headingKey and ruleColumn.
        initializeColumns(headingColumn,ruleColumn);
        this.linesBinding = ListBinding.bind(controller.headlines, lineItems, lineFactory, lineMapper);
        // It is registered as weak, but the field keeps it reachable as long as this controller
        // is.
        this.controller.lineRuleChanged.addWeakListener(lineRuleListener);
        BindUtils.addAndRunListener(this.controller.containers,colContainerListener);
        this.singleTypeValue = singleTypeValue;
        singleType.bindBidirectional(singleTypeValue);
        columnsBinding = ListBinding.<TableColumn<ColumnLineElement,?>, TableColumn<ColumnLineElement,?>>bindFx(columns,columnItems);
    }

    /**
     * Removes all bindings.
     */
    public void unbind() {
        if ( singleTypeValue != null )
            singleType.unbindBidirectional(singleTypeValue);
        if ( linesBinding != null )
            linesBinding.unbind();
        if ( columnsBinding != null )
            columnsBinding.unbind();
        if ( ruleColumnsBinding != null )
            ruleColumnsBinding.unbind();
        this.controller.lineRuleChanged.removeListener(lineRuleListener);
        this.controller.containers.removeListener(colContainerListener);
        for (ColumnsContainerFacade container : this.controller.containers) {
            final ListChangeListener<ColumnFacade> l = getColumnListener(container.getTd(), false);
            if ( l != null )
                container.columns.removeListener(l);
        }
        this.ruleColumns.removeListener(columnsListener);
    }

    private void initializeColumns(
            final TableColumn<ColumnLineElement, HeadlineFacade> headingColumn,
            final TableColumn<ColumnLineElement, ColumnFacade> ruleColumn) {
        this.headingColumn = headingColumn;
        this.ruleColumn = ruleColumn;
        // The heading column goes in directly. columnsListener rebuilds the list once rule columns
        // exist.
        columns.add(headingColumn);
        TableViewSupport.prepareColumnForFreeTextCellBased(headingColumn, cle -> cle.hlProp,
                hl -> new FxProperty<>(hl.name), ViewConfigUndoEventKey.hlNameChanged);
        headingKey = ContributionAdapter.getKey(ruleColumn.getText(),null);
        // This is registered before ruleColumnsListener is added and run below, so the first rule
        // column set reaches columns.
        this.ruleColumns.addListener(columnsListener);
        // A type change only replaces the column in single mode, because setSingleColumn checks
        // singleType.
        selectedType.addListener((InvalidationListener) o -> {
            setSingleColumn();
        });
        BindUtils.addAndRunListener(singleType,ruleColumnsListener);
    }
    
    private void setSingleColumn(){
        final TypeDefinition td = selectedType.get();
        if ( td != null && singleType.get() ) {
            // A new Column is built on every type change or switch to single mode, replacing the
            // previous one.
            this.ruleColumns.setAll(columnFactory.apply(td));
        }
    }
    
    /**
     * Creates a listener for the {@link ListChangeListener#onChanged(javafx.collections.ListChangeListener.Change)
     * Change} event of the {@link ColumnsContainerFacade#columns} of the listed {@link ColumnsContainerFacade}
     * in the instance {@link #controller}, whose {@link ColumnsContainerFacade#getTd()} equals the
     * given TypeDefinition.<br>
     * If the listener was created before, it can be reused.<br>
     * If no such listener is available and create is true, a new listener is created and returned.<br>
     * If no such listener is available and create is false, null is returned.
     * 
     * @return {@link ListChangeListener}
     */
    private ListChangeListener<ColumnFacade> getColumnListener(final TypeDefinition td,
            final boolean create) {
        // One listener is kept per type and is never dropped from the map, so a container re-added
        // with the same type gets the listener it had before.
        ListChangeListener<ColumnFacade> listener = columnListeners.get(td);
        if ( listener == null && create) {
            this.columnListeners.put(td, listener = c -> {
                while (c.next()) {
                    // Every change block rebuilds the headline-to-line map and reassigns from the
                    // whole list, not only the added or removed items. The result is the same
                    // whichever block runs last.
                    final Map<HeadlineFacade,ColumnLineElement> temp = new HashMap<>();
                    for (ColumnLineElement line : lineItems) {
                        temp.put(line.hl, line);
                    }
                    for (ColumnFacade f : c.getList() ) {
                        // Removing from the map means only the first facade per headline is
                        // applied. A later facade with the same headline finds nothing and is
                        // ignored.
                        ColumnLineElement line = temp.remove(f.getHl());
                        if ( line != null )
                            line.setColumn(td, f);
                    }
                    // Lines left in the map have no column for this type, so their cell is
                    // cleared. With lines A, B and C and facades for A and C, only B is set to
                    // null.
                    for (ColumnLineElement line : temp.values()) {
                        line.setColumn(td, null);
                    }
                }
            });
        }
        return listener;
    }
    
    /**
     * Changes for the whole {@link ColumnTableController}
     * the value for the indicator property {@link #singleType}.
     */
    public void switchSingleType(){
        singleType.set(!singleType.get());
    }
    
}
