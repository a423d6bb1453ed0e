package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.scene.paint.Color;

/**
 * The column rules of the lines of one type, one per headline. A column stays paired with its
 * headline while the headline is deleted, so it comes back with it.
 */
public class ColumnsContainerFacade implements GeneralRuleObservables.IRuleScopeArea {

	public final TableConfigController controller;

	private final TypeDefinition td;

	/** The saved form, updated by {@link #commitChanges(List)}. */
	public final ColumnContainer desc;

	/** The columns in the order of the controller's headlines. */
	public final TransactionalList<ColumnFacade> columns = new TransactionalList<>();

	public final Map<HeadlineFacade, ColumnFacade> columnsMap = new HashMap<>();

	/**
	 * @param desc the saved columns, in the order of the saved headlines, or null
	 */
	public ColumnsContainerFacade(TableConfigController controller, TypeDefinition td, ColumnContainer desc,
			List<HeadlineFacade> savedHeadlines) {
		this.controller = controller;
		this.td = td;
		this.desc = desc != null ? desc : new ColumnContainer();
		if (desc != null)
			for (int i = 0; i < desc.columns.size() && i < savedHeadlines.size(); i++)
				addColumn(savedHeadlines.get(i), desc.columns.get(i));
		updateColumns();
	}

	private ColumnFacade addColumn(HeadlineFacade hl, ColumnDescription desc) {
		ColumnFacade column = new ColumnFacade(desc, this);
		column.hl.set(hl);
		column.refresh();
		columnsMap.put(hl, column);
		return column;
	}

	/**
	 * Pairs every headline of the controller with a column (a new, empty one if it has none) and
	 * orders the columns like the headlines.
	 */
	public synchronized void updateColumns() {
		List<ColumnFacade> list = new ArrayList<>();
		for (HeadlineFacade hl : new ArrayList<>(controller.headlines)) {
			ColumnFacade column = columnsMap.get(hl);
			list.add(column != null ? column : addColumn(hl, null));
		}
		columns.setAll(list);
	}

	@Override
	public TypeDefinition getTd() {
		return td;
	}

	public ObservableValue<String> typeName() {
		return td.name;
	}

	/**
	 * The colour of the first line rule showing this type.
	 */
	public Color getBGColor() {
		for (LineFacade line : controller.lineRules.getElementsWithoutNew())
			if (line.getResultingType() == td)
				return line.getBGColor();
		return null;
	}

	/**
	 * Publishes the column again, so that views filtering by headline visibility re-check it.
	 */
	public void adaptColumnVisibility(ColumnFacade column) {
		int i = columns.indexOf(column);
		if (i >= 0)
			columns.set(i, column);
	}

	/**
	 * Re-pairs headlines and columns.
	 */
	public void setColumnSequence(Map<HeadlineFacade, ColumnFacade> map) {
		columnsMap.clear();
		columnsMap.putAll(map);
		map.forEach((hl, column) -> column.hl.set(hl));
		updateColumns();
		controller.columnSequenceChanged.changed(this);
	}

	/**
	 * Writes the columns in the order of the given (saved) headlines.
	 */
	public ColumnContainer commitChanges(List<HeadlineFacade> savedHeadlines) {
		desc.typeName = td.getName();
		desc.columns.clear();
		for (HeadlineFacade hl : savedHeadlines) {
			ColumnFacade column = columnsMap.get(hl);
			if (column == null)
				column = addColumn(hl, null);
			column.commitChanges();
			desc.columns.add(column.getElement());
		}
		return desc;
	}
}
