/*
 * Presents the columns of one container facade as a type name label plus one rule field per column
 * whose headline is visible. ListBinding keeps these fields in step with the facade's column list.
 * Rule fields come from a pool that a background thread refills with 20 new fields whenever fewer
 * than 5 remain. Both a mouse press in the area and initialisation make this container the current
 * rule scope area.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.FxWrapper;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;

import java.util.Deque;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class ColumnsPerTypeArea extends AbstractPresenter {

	@FXML
	private Label typeName;

	@FXML
	public Pane columnConfigCells;

	private ColumnsContainerFacade facade;

	public ColumnsPerTypeArea(ColumnsContainerFacade facade) {
		super("fxml/tableview/config/columns-per-type-area.fxml");
		this.facade = facade;
	}

	@Override
	protected void initializeContent() {
		// The facade is stored under ELEMENT_KEY in the node's properties, where property lookups
		// on this node can find it.
		getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);

		typeName.textProperty().bind(new FxWrapper<>(facade.typeName()));
		// factory builds a node for each column, mapper pairs a column with its existing node, and
		// filter leaves out columns whose headline is missing or invisible.
		ListBinding.bindFx(facade.columns, columnConfigCells.getChildren(), factory, mapper, filter);
		getNode().addEventFilter(MouseEvent.MOUSE_PRESSED, e -> GeneralRuleObservables.ruleScopeArea.set(facade));
		GeneralRuleObservables.ruleScopeArea.set(facade);
	}

	private Deque<ColumnRuleField> fieldPool = new ConcurrentLinkedDeque<>();
	private volatile boolean creatingFieldCache;

	private Function<ColumnFacade, Node> factory = cFacade -> {
		ColumnRuleField ruleField = null;
		// removeFirst throws on an empty pool. The exception is caught and a fresh field is built
		// instead.
		try {
			ruleField = fieldPool.removeFirst();
		} catch (NoSuchElementException e) {
		}
		if (ruleField == null)
			ruleField = new ColumnRuleField();
		Node field = ruleField.getNode();

		if (cFacade != null)
			ruleField.setItem(cFacade);

		// The flag stops further refills from being started while one runs. For example, when 4
		// fields are left, one refill brings the pool to 24.
		if (fieldPool.size() < 5 && !creatingFieldCache) {
			creatingFieldCache = true;
			ExecutionEngine.runInNewThread(() -> createFieldCache());
		}

		return field;
	};

	private void createFieldCache() {
		for (int i = 0; i < 20; i++) {
			ColumnRuleField ruleField = new ColumnRuleField();
			ruleField.getNode(); // Initializes the node.
			fieldPool.add(ruleField);
		}
		// The flag is cleared only after all 20 fields are in the pool.
		creatingFieldCache = false;
	}

	/**
	 * A column matches a node only by identity with the value stored under ELEMENT_KEY in the
	 * node's properties.
	 */
	private TwoParamFunction<ColumnFacade, Node, Boolean> mapper = (f, n) -> f == n.getProperties()
			.get(DynamicJobContext.ELEMENT_KEY);

	private Predicate<ColumnFacade> filter = column -> {
		HeadlineFacade hl = column.getHl();
		if (hl == null || !hl.visible.get()) {
			return false;
		}
		return true;
	};

}
