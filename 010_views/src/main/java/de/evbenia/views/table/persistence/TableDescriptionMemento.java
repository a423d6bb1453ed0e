/*
 * Declares the XML layout of a table description and reads XML into a TableDescription object.
 * init builds the node tree for the XMLMemento base: first the root attributes, then, through
 * initConfig, the rule, headline, column, subview and variable nodes. loadAndInstantiate stores a
 * caller's instance in the desc field, so the overridden createRootInstance fills that instance
 * instead of creating a new one. After parsing, afterLoad turns each column's action ID into its
 * click action object.
 */
package de.evbenia.views.table.persistence;

import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.actions.OnCellClickAction;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.TableDescription;

import java.io.IOException;
import java.io.Reader;

/**
 * Base implementation for every memento of a table description.
 */
public class TableDescriptionMemento extends XMLMemento {

    /**
     * Instance the parser fills. loadAndInstantiate sets it before parsing, and createRootInstance
     * sets it to the new object when it has to create one.
     */
    private TableDescription desc;

    @Override
    protected NodeDefinition init() {
        NodeDefinition rootNode = new NodeDefinition("tableDescription",
                TableDescription.class) {

            // Returns the caller's instance when one was passed in, so a reload updates the
            // existing object; otherwise the base class creates one by reflection and the result
            // is kept in desc.
            @Override
            protected Object createRootInstance(Class<?> clazz)
                    throws ReflectiveOperationException {

                if (TableDescriptionMemento.this.desc != null) { // Not null means we are in a reloading process and instantiate is called first.
                    return TableDescriptionMemento.this.desc;
                }
                return TableDescriptionMemento.this.desc = (TableDescription) super.createRootInstance(clazz);
            }
        };
        rootNode.addAttribute("version");
        rootNode.addAttribute("description", "info");
        rootNode.addAttribute("responsibility");

        initConfig(rootNode);
        return rootNode;
    }

    private void initConfig(NodeDefinition rootNode) {
        // Rules
        NodeDefinition rootLineDef = rootNode.addNode("rootRule", "rootLine");
        rootLineDef.addAttribute("path");
        rootLineDef.addAttribute("bgColor", "lineColorString");
        rootLineDef.addAttribute("editable", "isEditEnabled");
        rootLineDef.addAttribute("relEdit");
        // rootRule fills rootLine and each childRule adds to childLines; both read the same path,
        // colour, edit and relEdit attributes.
        NodeDefinition childLineDef = rootNode.addNode("childRule", "childLines");
        childLineDef.addAttribute("path");
        childLineDef.addAttribute("bgColor", "lineColorString");
        childLineDef.addAttribute("editable", "isEditEnabled");
        childLineDef.addAttribute("relEdit");
        // Headlines
        NodeDefinition hlsNode = rootNode.addNode("headlines");
        NodeDefinition hlNode = hlsNode.addNode("headline", "headlines");
        hlNode.addAttribute("title");
        hlNode.addAttribute("width");
        hlNode.addAttribute("fix");
        hlNode.addAttribute("id");
        // Columns
        NodeDefinition colsNode = rootNode.addNode("columns", "columns");
        colsNode.addAttribute("type", "typeName");
        NodeDefinition colNode = colsNode.addNode("column", "columns");
        colNode.addAttribute("path");
        colNode.addAttribute("editable", "isEditEnabled");
        // align and vAlign fill the column's hAlignment and vAlignment, which
        // ColumnDescription.getAlignment later combines into the stored alignment string.
        colNode.addAttribute("align", "hAlignment");
        colNode.addAttribute("vAlign", "vAlignment");
        colNode.addAttribute("alignment");
        colNode.addAttribute("format");
        colNode.addAttribute("no0Values");
        colNode.addAttribute("link");
        colNode.addAttribute("action");
        NodeDefinition subViewNode = colsNode.addNode("subview", "subviews");
        subViewNode.addAttribute("name");
        subViewNode.addAttribute("path");
        // The nested call receives the node named subview, so this check gives subviews their own
        // rules, headlines, columns and variables, one level deep only.
        if (!rootNode.name.equals("subview")) {
            // Stop the recursion at the nested subview level.
            initConfig(subViewNode);
        }

        NodeDefinition varsNode = rootNode.addNode("variables");
        NodeDefinition varNode = varsNode.addNode("variable", "variables");
        varNode.addAttribute("name");
        varNode.addAttribute("type");
        varNode.addAttribute("path");
    }

    /**
     * Reads and parses the data of the reader into a table description.
     * @param reader Source of the XML data.
     * @param desc Instance to fill, or <code>null</code> to create a new one.
     * @return The read data as table description object.
     * @throws IOException If reading fails.
     */
    public synchronized TableDescription loadAndInstantiate(Reader reader,
            TableDescription desc) throws IOException {
        // Synchronized because desc is shared with createRootInstance during the parse; passing
        // null makes the parser create a fresh instance.
        this.desc = desc;
        return (TableDescription) super.loadAndInstantiate(reader);
    }

    @Override
    protected void afterLoad(Tag rootTag, Object root) {
        TableDescription desc = (TableDescription) root;
        for (ColumnContainer cont : desc.columns) {
            // Columns without an action ID keep their clickAction untouched; the others look the
            // action up by ID in the default ActionDistributor.
            for (ColumnDescription column : cont.columns) {
                // Columns.
                if (column.action != null)
                    column.clickAction = ActionDistributor.getDefault().getAction(OnCellClickAction.class, column.action);
            }
        }
    }
}
