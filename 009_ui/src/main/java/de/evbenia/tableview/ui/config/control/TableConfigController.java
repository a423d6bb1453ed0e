package de.evbenia.tableview.ui.config.control;

import de.evbenia.core.actions.OnCellClickAction;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.elements.IViewDescriptionController;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ui.variables.control.VariablesController;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.entities.VariableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Configuration of one table view: its line rules, headlines and, per line type, the column
 * rules, loaded from a {@link TableDescription} into facades. It is the undo manager of all
 * configuration changes and writes them back to the description when the view is saved.
 */
public class TableConfigController extends UndoManager implements IElementManager,
		IViewDescriptionController<TableDescription> {

	private static final int DEFAULT_WIDTH = 100;

	public final TableDescription desc;
	public final ValidationContext ctx;
	public final VariablesController varController;

	public final TransactionalList<HeadlineFacade> headlines = new TransactionalList<>();
	/** One container per line type, in the order of the line rules. */
	public final TransactionalList<ColumnsContainerFacade> containers = new TransactionalList<>();
	/** The line rules, the root rule first, ending with a "new" placeholder. */
	public final TransactionalList<LineFacade> lineRules = new TransactionalList<>();
	public final ObservableList<TypeDefinition> affectedTypes = FXCollections.observableArrayList();

	public final ChangeTrigger<LineFacade> lineRuleChanged = new ChangeTrigger<>();
	public final ChangeTrigger<ColumnFacade> columnContentChanged = new ChangeTrigger<>();
	/** Fires with a container whose headlines and columns were re-paired. */
	public final ChangeTrigger<ColumnsContainerFacade> columnSequenceChanged = new ChangeTrigger<>();
	/** Per line type, the columns whose rules run through to-many relations (the child elements). */
	public final MapOfSets<TypeDefinition, HeadlineFacade> childElementsColumns = new MapOfSets<>();

	public final BooleanProperty inConfigModeProperty = new SimpleBooleanProperty();

	private final TableDescriptionManager mgr;
	private final BooleanBinding editable;
	private final Map<TypeDefinition, ColumnsContainerFacade> allContainers = new HashMap<>();
	private final Map<String, ColumnContainer> savedContainers = new HashMap<>();
	private final List<HeadlineFacade> savedHeadlines;
	private boolean undoing;

	public TableConfigController(TableDescription desc) {
		this.desc = desc;
		Environment env = StartUpManager.getDefault().getEnv();
		mgr = (TableDescriptionManager) env.getComponent("TableDescriptionManager");
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		ctx = vMgr != null ? new ValidationContext(vMgr.globalContext.validationCtx) : new ValidationContext(env);
		UndoService service = UndoService.getDefault();
		editable = Bindings.createBooleanBinding(
				() -> desc.getProtector().isEditEnabled() && service.canSaveProperty().get(),
				desc.protectorProperty(), service.canSaveProperty());

		List<VariableDefinition> vars = new ArrayList<>();
		for (VariableDescription vd : desc.variables) {
			VariableDefinition var = new VariableDefinition(vd.name, ctx);
			var.ruleMgr.setBaseType(vd.type, true);
			vars.add(var);
		}
		varController = new VariablesController(this);
		varController.initialize(vars, ctx);
		// the rules are set once all variables exist, as they may refer to each other
		for (int i = 0; i < vars.size(); i++)
			vars.get(i).ruleMgr.setInitialText(desc.variables.get(i).path);

		for (HeadlineDescription hd : desc.headlines)
			headlines.add(newHeadline(hd));
		savedHeadlines = new ArrayList<>(headlines);
		for (ColumnContainer container : desc.columns)
			savedContainers.put(container.typeName, container);

		if (desc.rootLine != null)
			lineRules.add(newLine(desc.rootLine));
		for (LineDescription ld : desc.childLines)
			lineRules.add(newLine(ld));
		lineRules.enableNewElement(list -> newLine(null));

		refreshContainers();
		headlines.addListener((InvalidationListener) o -> {
			for (ColumnsContainerFacade container : new ArrayList<>(containers))
				container.updateColumns();
		});
		lineRules.addListener((InvalidationListener) o -> updateLines());
	}

	private HeadlineFacade newHeadline(HeadlineDescription hd) {
		HeadlineFacade hl = new HeadlineFacade(this, hd);
		manage(headlines, hl);
		return hl;
	}

	/**
	 * A line's base type is the resulting type of the line before it; the root line has none.
	 */
	private LineFacade newLine(LineDescription ld) {
		LineFacade line = new LineFacade(this);
		LineFacade last = lineRules.peek();
		line.setBaseType(last != null ? last.getResultingType() : null);
		if (ld != null)
			line.refresh(ld);
		manage(lineRules, line);
		return line;
	}

	/**
	 * A deleted element leaves the list and comes back to its place when it is revived.
	 */
	private <E extends ManagedElement> void manage(TransactionalList<E> list, E element) {
		int[] index = { -1 };
		element.deletedProp().addListener((o, was, deleted) -> {
			synchronized (list) {
				if (deleted) {
					index[0] = list.indexOf(element);
					list.remove(element);
				} else if (!list.contains(element)) {
					list.add(Math.max(0, Math.min(index[0], list.size())), element);
				}
			}
		});
	}

	/**
	 * Containers for the line types that appeared, in the order of the line rules. A container
	 * whose type disappears is kept for its return.
	 */
	private synchronized void refreshContainers() {
		List<TypeDefinition> types = new ArrayList<>();
		for (LineFacade line : lineRules.getElementsWithoutNew()) {
			TypeDefinition td = line.getResultingType();
			if (td != null && !types.contains(td))
				types.add(td);
		}
		List<ColumnsContainerFacade> list = new ArrayList<>();
		for (TypeDefinition td : types) {
			ColumnsContainerFacade container = allContainers.get(td);
			if (container == null) {
				allContainers.put(td, container = new ColumnsContainerFacade(this, td,
						savedContainers.get(td.getName()), savedHeadlines));
				for (ColumnFacade column : container.columns)
					updateChildElementsColumn(column);
			}
			list.add(container);
		}
		if (!affectedTypes.equals(types))
			affectedTypes.setAll(types);
		if (!containers.equals(list))
			containers.setAll(list);
		refreshLineRulesInViewContext();
	}

	private void updateChildElementsColumn(ColumnFacade column) {
		IOperand path = column.getPath();
		if (path != null && path.isToManyRelationPath())
			childElementsColumns.getList(column.getTd()).add(column.getHl());
		else
			childElementsColumns.getElements(column.getTd()).remove(column.getHl());
	}

	/**
	 * Base types follow the line chain and the containers follow the line types.
	 */
	private void updateLines() {
		TypeDefinition base = null;
		for (LineFacade line : new ArrayList<>(lineRules)) {
			if (line.getRuleManager().getBaseType() != base)
				line.setBaseType(base);
			base = line.getResultingType();
		}
		refreshContainers();
	}

	public ColumnFacade getColumn(TypeDefinition td, HeadlineFacade hl) {
		ColumnsContainerFacade container = allContainers.get(td);
		return container != null ? container.columnsMap.get(hl) : null;
	}

	public MetaModelManager getMmm() {
		return ctx.getMmm();
	}

	public BooleanExpression getEditableProperty() {
		return editable;
	}

	public boolean hasLineType(TypeDefinition td) {
		return affectedTypes.contains(td);
	}

	/**
	 * The column's content is evaluated again; after a rule change, it is also checked whether the
	 * column depends on child elements.
	 */
	public void updateColumnContent(ColumnFacade column, boolean ruleChanged) {
		if (ruleChanged)
			updateChildElementsColumn(column);
		columnContentChanged.changed(column);
	}

	/**
	 * After a line rule changed: the following lines and the containers are adapted and the
	 * table's lines are built again.
	 */
	public void updateLineContent(LineFacade line) {
		line.commitChanges();
		updateLines();
		lineRuleChanged.changed(line);
	}

	public void columnActionChanged(ColumnFacade column, OnCellClickAction old) {
		persistTableDescription();
	}

	/**
	 * The line rules and their editability as seen by the rules of this view.
	 */
	public synchronized void refreshLineRulesInViewContext() {
		ctx.lineRules.clear();
		for (LineFacade line : lineRules.getElementsWithoutNew())
			ctx.lineRules.put(line.getParsedRule(), line.isEditable());
	}

	/**
	 * Sets the root rule to the type of the metamodel, if it has only one.
	 * 
	 * @return false if there is no single type
	 */
	public boolean setSingleRootRuleType() {
		TypeDefinition td = getMmm().getSingleType();
		if (td == null)
			return false;
		LineFacade root = lineRules.getNewElement();
		root.getRuleManager().setInitialText(td.getName());
		root.use(null);
		updateLineContent(root);
		persistTableDescription();
		return true;
	}

	/**
	 * Inserts count new headlines before ref.
	 */
	public Collection<HeadlineFacade> insertColumn(HeadlineFacade ref, int count) {
		List<HeadlineFacade> added = new ArrayList<>();
		synchronized (headlines) {
			headlines.startTransaction();
			int index = Math.max(0, headlines.indexOf(ref));
			for (int i = 0; i < count; i++) {
				HeadlineDescription hd = new HeadlineDescription();
				hd.title = TableDescriptionManager.getNewDescHeadlineName();
				hd.id = nextHeadlineId();
				HeadlineFacade hl = newHeadline(hd);
				headlines.add(index + i, hl);
				added.add(hl);
			}
			headlines.commitTransaction();
		}
		return added;
	}

	private int nextHeadlineId() {
		int id = 0;
		for (HeadlineFacade hl : headlines)
			id = Math.max(id, hl.desc.id);
		return id + 1;
	}

	/**
	 * Fills the table up to the width with temporary columns.
	 */
	public void addAdditionalColumns(int width) {
		synchronized (headlines) {
			int sum = 0;
			for (HeadlineFacade hl : headlines)
				if (hl.visible.get())
					sum += hl.getWidth();
			headlines.startTransaction();
			do {
				addTemporaryColumn();
				sum += DEFAULT_WIDTH;
			} while (sum < width);
			headlines.commitTransaction();
		}
	}

	/**
	 * Makes sure that the table ends with a temporary column, ready to get a rule.
	 */
	public void assureAdditionalColumn() {
		synchronized (headlines) {
			HeadlineFacade last = headlines.peek();
			if (last == null || !last.isTemporary)
				addTemporaryColumn();
		}
	}

	private void addTemporaryColumn() {
		HeadlineDescription hd = new HeadlineDescription();
		hd.title = I18NMessages.getMessage(I18NKeys.tempColumnName);
		hd.width = DEFAULT_WIDTH;
		hd.id = nextHeadlineId();
		HeadlineFacade hl = newHeadline(hd);
		hl.isTemporary = true;
		headlines.add(hl);
	}

	public boolean isInConfigMode() {
		return inConfigModeProperty.get();
	}

	/**
	 * Leaving the config mode drops the temporary columns.
	 */
	public void setInConfigMode(boolean inConfigMode) {
		inConfigModeProperty.set(inConfigMode);
		if (!inConfigMode) {
			synchronized (headlines) {
				headlines.removeIf(hl -> hl.isTemporary);
			}
		}
	}

	public void registerUndoManager() {
		UndoService.getDefault().registerUndoManager(this);
	}

	public void unregisterUndoManager() {
		UndoService.getDefault().unregisterUndoManager(this);
	}

	@Override
	public UndoManager getUndoManager() {
		return this;
	}

	@Override
	public boolean checkEditAllowance() {
		return editable.get();
	}

	@Override
	public TableDescription getViewDescription() {
		return desc;
	}

	/**
	 * True while a transaction is undone or redone.
	 */
	public boolean isUndoing() {
		return undoing;
	}

	@Override
	public synchronized void undo() {
		undoing = true;
		try {
			super.undo();
		} finally {
			undoing = false;
		}
	}

	@Override
	public synchronized void redo() {
		undoing = true;
		try {
			super.redo();
		} finally {
			undoing = false;
		}
	}

	/**
	 * A changed configuration is saved with the repository. A fresh copy is registered without a
	 * controller; it gets this one and stays saved even when its changes are undone.
	 */
	@Override
	protected void undoListChanged() {
		if (mgr != null && !undoList.isEmpty() && mgr.dirties.get(desc) == null) {
			if (mgr.isRegistered(desc))
				mgr.persistViewDescription(desc);
			mgr.registerDirtyView(this, desc);
		}
	}

	public void persistTableDescription() {
		commitChanges();
		if (mgr != null)
			mgr.persistViewDescription(desc);
	}

	/**
	 * Writes the facades to the description; temporary columns are left out.
	 */
	@Override
	public synchronized boolean commitChanges() {
		desc.rootLine = null;
		desc.childLines.clear();
		for (LineFacade line : lineRules.getElementsWithoutNew()) {
			line.commitChanges();
			if (desc.rootLine == null)
				desc.rootLine = line.desc;
			else
				desc.childLines.add(line.desc);
		}
		List<HeadlineFacade> saved = new ArrayList<>();
		desc.headlines.clear();
		for (HeadlineFacade hl : new ArrayList<>(headlines))
			if (!hl.isTemporary) {
				saved.add(hl);
				desc.headlines.add(hl.commitChanges());
			}
		desc.columns.clear();
		for (ColumnsContainerFacade container : containers)
			desc.columns.add(container.commitChanges(saved));
		desc.variables.clear();
		for (VariableDefinition var : ctx.variables) {
			VariableDescription vd = new VariableDescription();
			vd.name = var.getName();
			vd.type = var.getBaseType() != null ? var.getBaseType().getName() : null;
			vd.path = var.ruleMgr.getTextForSave();
			desc.variables.add(vd);
		}
		return true;
	}
}
