/*
 * Shows one TypeFacade in a workbench window: three text fields edit its name, display path and
 * host type, and an editable table lists its visible properties. The constructor only stores the
 * facade, and initializeContent then wires the fields and the table columns, each to a facade
 * property and the change event for it. The text fields all follow one binding, so they are
 * disabled whenever the controller's editEnabled is false. getKey and getKeyFor build the same key
 * from the facade's hashCode, so an open dialog for a facade can be found before a new one is
 * made.
 */
package de.evbenia.model.ui.metamodel.view;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.controls.table.SortSupport;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * {@link WorkbenchWindow} for display and editing of an {@link TypeDefinition}'s
 * properties and its assistants.
 */
public class MetaModelTypeDialog extends WorkbenchWindow {

    // Back reference.
    private TypeFacade facade;

    @FXML
    private TextField typeNameField;

    @FXML
    private TextField displayPathField;

    @FXML
    private TextField dependentOfField;

    @FXML
    private TableView<PropertyFacade> propTable;

    @FXML
    private TableColumn<PropertyFacade, String> nameColumn;

    @FXML
    private TableColumn<PropertyFacade, String> typeColumn;

    @FXML
    private TableColumn<PropertyFacade, String> fixValuesColumn;

    @FXML
    private TableColumn<PropertyFacade, String> formatColumn;

    @FXML
    private TableColumn<PropertyFacade, String> headingColumn;

    @FXML
    private TableColumn<PropertyFacade, String> copyColumn;

    @FXML
    private TableColumn<PropertyFacade, String> uniqueColumn;

    @FXML
    private TableColumn<PropertyFacade, String> historyColumn;

    @FXML
    private TableColumn<PropertyFacade, String> defltValueColumn;

    @FXML
    private TableColumn<PropertyFacade, String> descColumn;

    @FXML
    private TableColumn<PropertyFacade, String> responsibleColumn;

    /**
     * @param facade Mandatory reference to underlying facade for editing.
     */
    public MetaModelTypeDialog(TypeFacade facade) {
        this.facade = facade;
    }

    /**
     * Key identifying this dialog, derived from its facade.
     * @return Key to use.
     */
    @Override
    public WindowKey getKey() {
        // Must build exactly the same string as getKeyFor, or a registered dialog would not be
        // found again for its facade.
        return new WindowKey("TypeEditorDialog for "+facade.hashCode());
    }

    /* Make it easy to obtain key at registering at jobContext and check for duplicates. */
    public static WindowKey getKeyFor( TypeFacade facade) {
        // Static counterpart of getKey, usable before any dialog exists; both must stay in step.
        return new WindowKey("TypeEditorDialog for "+facade.hashCode());
    }

    protected void initializeContent() {
        // Stores the facade under DynamicJobContext.ELEMENT_KEY in the root node's properties, the
        // same key RelationEnd uses for its facade.
        getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);

        // Initialize textfields.
        EditSupport.connect( typeNameField, facade.name, facade, TypeChangeEvent.nameChanged);
        // A single negated binding of the controller's editEnabled flag is shared by all three
        // fields, so they switch on and off together whenever that flag changes.
        BooleanBinding disabled = facade.controller.editEnabled.not();
        typeNameField.disableProperty().bind(disabled);

        EditSupport.connect( displayPathField, facade.display, facade, TypeChangeEvent.displayChanged);
        displayPathField.disableProperty().bind(disabled);

        // Unlike the two plain text fields, the host type is chosen from the model's user types;
        // the converter shows an empty string when no host type is set.
        EditSupport.connect( dependentOfField, facade, facade.hostType, facade.controller.mmm.getUserTypes(), null,
                td -> (td!=null ? td.getName() : "") , TypeChangeEvent.hostTypeChanged);
        dependentOfField.disableProperty().bind(disabled);

        // Set data and make it manipulatable.
        propTable.getSelectionModel().setCellSelectionEnabled(true);
        // The table's items come from the facade's visibleProps, wrapped in FxListWrapper.
        propTable.setItems( new FxListWrapper<>( facade.visibleProps));
        // The root's property map holds the controller under the IElementManager.class key, so the
        // edits of the fields and of the table are recorded by it.
        getNode().getProperties().put( IElementManager.class, facade.controller);
        // JavaFX starts no cell editor unless the table itself is editable; together with cell
        // selection above, this lets single cells be edited.
        propTable.setEditable(true);

        // Sorting, rows and column editors.
        SortSupport.setSortPolicy(propTable);
        TableViewSupport.prepareRowFactory(propTable);
        // Each column is set up only if FXML injected it, so a layout without some column just
        // leaves that column out.
        if( nameColumn!=null) TableViewSupport.prepareColumnForFreeText( nameColumn, p -> p.name, PropertyChangeEvent.nameChanged);
        // Offers the base types from BaseTypeFactory, together with their keys, as the only
        // choices for a property's type.
        if( typeColumn!=null) TableViewSupport.prepareColumnForFixValues( typeColumn, p -> p.targetType,
                BaseTypeFactory.getBaseTypes(), BaseTypeFactory.baseTypeKeys, PropertyChangeEvent.typeChanged);
        if( fixValuesColumn!=null) TableViewSupport.prepareColumnForFreeText( fixValuesColumn, p -> p.fixValues , PropertyChangeEvent.fixedValuesChanged);
        if( formatColumn!=null) TableViewSupport.prepareColumnForFreeText( formatColumn, p -> p.format, PropertyChangeEvent.defaultFormatChanged);
        if( headingColumn!=null) TableViewSupport.prepareColumnForFreeText( headingColumn, p -> p.defltHeading, PropertyChangeEvent.displayChanged);
        // The copy column offers two fixed choices, the "no" entry first and then "yes".
        if( copyColumn!=null) TableViewSupport.prepareColumnForFixValues( copyColumn, p -> p.copy,
                new II18nMsg[]{ I18NKeys.columnCopyNo, I18NKeys.columnCopyYes}, PropertyChangeEvent.copyChanged);
        // The unique column has three choices; the first is an empty label, followed by optional
        // and mandatory.
        if( uniqueColumn!=null) TableViewSupport.prepareColumnForFixValues( uniqueColumn, p -> p.unique,
                new II18nMsg[]{ new I18NWrapper(""), de.evbenia.model.I18NKeys.uniqueOptional, de.evbenia.model.I18NKeys.uniqueMandatory}, PropertyChangeEvent.uniqueChanged);
        // The history column adds a third choice, "last", after no and yes.
        if( historyColumn!=null) TableViewSupport.prepareColumnForFixValues( historyColumn, p -> p.history,
                new II18nMsg[]{ I18NKeys.columnHistoryNo, I18NKeys.columnHistoryYes, I18NKeys.columnHistoryLast}, PropertyChangeEvent.historyChanged);
        // Default value, description and responsible are free text, each sending its own
        // PropertyChangeEvent when edited.
        if( defltValueColumn!=null) TableViewSupport.prepareColumnForFreeText( defltValueColumn, p -> p.dfltValuePath, PropertyChangeEvent.defltValueChanged);
        if( descColumn!=null) TableViewSupport.prepareColumnForFreeText( descColumn, p -> p.desc, PropertyChangeEvent.descriptionChanged);
        if( responsibleColumn!=null) TableViewSupport.prepareColumnForFreeText( responsibleColumn, p -> p.responsible, PropertyChangeEvent.responsibleChanged);

    }

}
