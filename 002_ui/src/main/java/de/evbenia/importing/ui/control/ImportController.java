/*
 * Drives a data import from an Excel workbook, a text file or clipboard text into the workspace
 * model, extending the undo manager so preview edits can be undone. A scheme change triggers
 * refresh, which rebuilds the scheme manager, creates any missing metamodel types and properties
 * inside a collector transaction, and binds type and column facades; loading then builds a fresh
 * ImportDataManager on a background task, whose root lines are mirrored into the tree root.
 * Metamodel edits made in the editor are tracked in a shadow list through a listener on the
 * editor's undo list. applyToModel first hands those edits back to the editor and saves them, then
 * merges the preview into the model under one history transaction.
 */
package de.evbenia.importing.ui.control;

import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.DeleteElementJob;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.commands.jobs.SetValueJob.SetValueContext;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.tabbedviews.process.ViewWindowsManager;
import de.evbenia.core.ui.tabbedviews.view.IViewArea;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.utils.TwoParamFunction;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.process.ImportDataManager;
import de.evbenia.importing.process.ImportModelMerger;
import de.evbenia.importing.process.ImportSchemeManager;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.facades.ColumnMappingFacade;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.facades.TypeMappingFacade;
import de.evbenia.importing.ui.transactions.SwitchFirstRowHeadingJob;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.entities.transactions.ImportTransaction;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.model.ui.metamodel.control.MetaModelModifier;
import de.evbenia.model.ui.metamodel.control.PropertyFacade;
import de.evbenia.model.ui.metamodel.control.RelationFacade;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.model.ui.transactions.CreateNewMMTypeTransaction;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.jobs.CreateMergerViewJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Controller used to deal with the whole import process.
 * The work is done in part or completely in the {@link ImportDataManager}.
 */
public class ImportController extends UndoManager {

	public static final String EXCEL = ".xlsx";
	public static final String TEXT = ".txt";

	private ImportSchemeManager schemeMgr;
	private ImportDataManager dataMgr;

    private ImportModelMerger modelMerger;

	private Environment env;

	private ListBinding<LineWrapper, TreeItem<LineWrapper>> lineBinding;
	private ListBinding<ColumnMapping, ColumnMappingFacade> clmnBinding;

	/**
	 * Observable file whose suffix decides between the workbook and the text path in loadData;
	 * equals compares controllers by this value.
	 */
	public final ObjectProperty<File> fileToImport = new SimpleObjectProperty<>();
	/**
	 * Workbook opened for the current file and reused by later loads of the same file; it is
	 * closed when another file is chosen.
	 */
	private Workbook excelToImport;
	/**
	 * Clipboard text kept after loadClipboardData so setSchemeAndLoad can parse it again under a
	 * new scheme.
	 */
	private String cbDataToImport;
	
	/**
	 * Set to the file after a workbook import and to null after a text import.
	 */
	protected File lastFile;

	public final ObjectProperty<ImportScheme> schemeProp = new SimpleObjectProperty<>();

	private ChangeListener<ImportScheme> refreshListener;

	public final BooleanProperty saveAsView = new SimpleBooleanProperty();
	
	public final TransactionalList<TypeMappingFacade> typeMappings = new TransactionalList<>(); 
	public final TransactionalList<ColumnMappingFacade> columns = new TransactionalList<>();
	public final BooleanProperty joinUnique = new SimpleBooleanProperty();
	
	public TreeItem<LineWrapper> root = new TreeItem<>(null);
	/**
	 * True while the tree has lines (added in the constructor) or the current scheme is not empty;
	 * applyToModel clears the controller's own part through setSelf(false).
	 */
	public final MappingBooleanBinding dataPending = new MappingBooleanBinding(this, "dataPending", true);
	
	/**
	 * Import transaction that collects every transaction passed to addMMTransaction and is handed
	 * to the history manager in applyToModel.
	 */
	private ImportTransaction tr;
	public final BooleanProperty dataProcessed;
	
	/**
	 * Row returned by the data manager when the first line is turned into headings; resetFirstLine
	 * hands it back.
	 */
	public LineWrapper firstRow;
	/**
	 * Set while clearScheme's background reset runs, so repeated calls do not start a second one.
	 */
	private boolean clearing;
	
	/**
	 * Collectors of metamodel edits made while initializing the scheme and while creating the base
	 * type; each is undone and dropped from the shadow list when the scheme settings are cleaned
	 * up.
	 */
	private CreateMMElementsCollector schemeInitCollector;
	private CreateMMElementsCollector baseTypeCollector;
	/**
	 * Collector of the metamodel transaction currently open between startMMTransaction and
	 * endMMTransaction; null otherwise.
	 */
	public CreateMMElementsCollector mmElementsCollector;
	/**
	 * Ordered record of editor transactions that transferMMChanges replays into the editor's undo
	 * list; entries undone in the editor are flagged rather than removed so a redo can restore
	 * them.
	 */
	private List<TransactionWrapper> undoShadow;
	/**
	 * Size of the editor's undo list when initialize ran; entries from this index on are replaced
	 * by the shadow list on transfer.
	 */
	private int earlierSetMMElementsSize; 
	/**
	 * Suppresses the undo listener while transferMMChanges rewrites the editor's undo list itself.
	 */
	private boolean transferring;

	/**
	 * Shadow entry pairing an editor transaction with a flag telling whether the editor has undone
	 * it.
	 */
	private class TransactionWrapper {
		boolean deleted;
		ITransaction tr;
		public TransactionWrapper(ITransaction tr) {
			this.tr = tr;
		}		
	}

	/**
	 * Keeps undoShadow in step with the editor's undo list; attached in initialize.
	 */
	ListChangeListener<ITransaction> undoListener;

	/**
	 * Name listeners registered per facade so clearNameListeners can detach each one again.
	 */
	private Map<TypeFacade, ChangeListener<? super String>> typeNameListeners;
	private Map<PropertyFacade, ChangeListener<? super String>> propNameListeners;
	
	/**
	 * The controller constructor.
	 * @param env the environment
	 */
	public ImportController(Environment env) {
		// The tree root has children only after data was loaded, so a non-empty preview counts as
		// pending data.
		dataPending.add(Bindings.isEmpty(root.getChildren()).not());
		
		// Replaces the previous scheme's emptiness flag with the new one's, keyed by the scheme
		// itself so it can be removed later.
		schemeProp.addListener((o, old, scheme) -> {
			if (old != null) {
				dataPending.remove(old);
			}
			if (scheme != null) {
				dataPending.put(scheme, scheme.notEmpty);				
			}			
		});
		
		tr = new ImportTransaction();
		dataProcessed = new SimpleBooleanProperty();
		undoShadow = new LinkedList<>();
		// A collector leaving the editor's undo list is kept only if it recorded operations. Any
		// other transaction removed (undone) is flagged deleted; one added back (redone) is
		// unflagged, and a new one is appended, so the shadow keeps the editor's order.
		undoListener = change -> {
			if (transferring) return;
			while (change.next()) {
				for (ITransaction tr : change.getRemoved()) {
					if (tr instanceof CreateMMElementsCollector) {
						if (tr.hasOperations()) {
							undoShadow.add(new TransactionWrapper(tr));
						}
					} else {
						TransactionWrapper w = getShadowElement(tr);
						if (w != null) {
							w.deleted = true;
						}
					}
				}
				for (ITransaction tr : change.getAddedSubList()) {
					if (!(tr instanceof CreateMMElementsCollector)) {
						TransactionWrapper w = getShadowElement(tr);
						if (w != null) {
							w.deleted = false;							
						} else {
							undoShadow.add(new TransactionWrapper(tr));
						}
					}
				}
			}
		};
		typeNameListeners = new HashMap<>();
		propNameListeners = new HashMap<>();
		this.env = env;
	}

	/**
	 * Looks up the managers through the environment by component name on each call rather than
	 * caching them.
	 */
	public ValidationContext getValidationCtx() {
		VariablesManager varMgr = (VariablesManager) env.getComponent("VariablesManager");
		return varMgr.globalContext.validationCtx;
	}

	public MetaModelManager getMmm() {
		return (MetaModelManager) env.getComponent("MetaModelManager");
	}

	public MMEditorController getMMEditorController() {
		return ((ModelApplicationComponent) env.getComponent(ModelApplicationComponent.class.getSimpleName())).getMMEditorController();
	}

	private RepositoryPersistor getPersistor() {
		return (RepositoryPersistor) env.getComponent("RepositoryPersistor");
	}

	private ModelHistoryManager getHistoryManager() {
		return (ModelHistoryManager) env.getComponent("HistoryManager");
	}
	
	/**
	 * Answers whether this controller has data to import.
	 * @return {@code true} if the data manager is not null and has data, {@code false} otherwise.
	 */
	public boolean hasData() {
		// False when no data manager exists yet, e.g. before the first load or after
		// cleanupOldSchemeSettings(true).
		if(dataMgr != null && dataMgr.hasData()){
			return true;
		}
		return false;
	}

	/**
	 * Returns the first row if present.
	 * @return the first row; may be {@code null}
	 */
	public LineWrapper getFirstRow() {
		return dataMgr != null ? dataMgr.getFirstRow() : null;
	}

	/**
	 * Reset the heading in the first row, i.e. make it contain actual data.
	 */
	public void resetFirstLine() {
		// Hands back the row saved by useFirstLineAsHeadline; the property change is written into
		// the scheme by the listener added in initialize.
		dataMgr.resetFirstLine(firstRow);
		firstRowHasHeadings.set(false);
	}

	/**
	 * Copies the values in the first row to the column heading of all merge criteria,
	 * i.e. define headings. The first line will not contain actual data anymore.
	 */
	public void useFirstLineAsHeadline() {
		// Keeps the returned row so resetFirstLine can restore it as data.
		firstRow = dataMgr.useFirstLineAsHeadline();
		firstRowHasHeadings.set(true);
	}

	public String getWorksheetName() {
		return dataMgr.getWorksheetName();
	}

	/**
	 * Compute all merge criteria and compute lists of elements that all match to this criterion. The found elements
	 * are stored in the {@link LineWrapper#valid} map of the line.
	 * @param line the line
	 * @param mm the merge criterion
	 */
	public void prepareValidElements(LineWrapper line, MergeCriterion mm) {
		dataMgr.prepareValidElements(line, mm);
	}

	/**
	 * Copies the value in the other cells of the line to this cell.
	 * @param cell the cell that's value to set
	 */
	public void fillValue(CellWrapper cell) {
		dataMgr.fillValue(cell);
	}

	/**
	 * Remove all merge criteria from a line that are definitely not fulfillable.
	 * @param line the line
	 * @param cell the cell
	 */
	public void deleteUnassignedMergeCriteria(LineWrapper line, CellWrapper cell) {
		dataMgr.deleteUnassignedMergeCriteria(line, cell);
	}

	/**
	 * Creates elements for child lines if necessary and assures
	 * that they have their parent element assigned.
	 * @param line the line
	 * @throws EvaluationException thrown by subsequent method calls
	 */
	public void reassignChildren(LineWrapper line) throws EvaluationException {
		dataMgr.reassignChildren(line);
	}

	/**
	 * Requests to generate a unique name for the element value of this wrapper.
	 * @param line the line
	 * @param wrapper the element wrapper
	 */
	public void requestNewElement(LineWrapper line, ImportElementWrapper wrapper) {
		dataMgr.requestNewElement(line, wrapper);
	}

	/**
	 * Refresh the assignments from the elements to the cells in this line.
	 * @param line the line
	 * @throws EvaluationException thrown by subsequent method calls
	 */
	public void reevaluateLine(LineWrapper line) throws EvaluationException {
		dataMgr.reevaluateLine(line);
	}

	public void initialize() {
		// Registers the refresh listener once, so later scheme changes rebuild mappings without
		// repeated registrations.
		if (refreshListener == null) {
			schemeProp.addListener(refreshListener = (o, old, scheme) -> {
				refresh(scheme);
			});
		}
		ImportScheme scheme = getScheme();
		// Setting a new empty scheme fires the listener, which performs the refresh; no data is
		// loaded in this case.
		if (scheme == null) {
			scheme = new ImportScheme(null);
			setScheme(scheme);
		} else {
			// ensure to reload a possibly changed import scheme
			if (scheme.file != null) {
				// A scheme backed by a file is read again from that file, so edits to the file
				// since the last session take effect.
				scheme = new ImportScheme(scheme.file);					
			}
			refresh(scheme);
			loadData();
		}

		// Edits made on the fly are not saved when the editor closes; they are saved only through
		// transferMMChanges.
		MMEditorController mmController = getMMEditorController();
		mmController.dontSaveOnClose = true;
		//-------------------------------------------------
		// set observation on model changes to allow for rollback
		mmController.undoList.addListener(undoListener);
		// Baseline for transferMMChanges: everything after this index is replaced by the import's
		// own list of metamodel edits.
		earlierSetMMElementsSize = mmController.undoList.size();
		//-------------------------------------------------
		
		joinUnique.addListener((o, old, join) -> {
			getScheme().joinUnique = join;
		});
		firstRowHasHeadings.addListener((o, old, v) -> getScheme().firstRowHasHeadings = v);

		// A new metamodel defaults to saving the import as a view.
		saveAsView.set(getMmm().isNew);
	}

	public void clearScheme() {
		// The reset runs on a background thread; the flag is cleared when it finishes.
		if (!clearing) {
			clearing = true;
			ExecutionEngine.runInNewThread(() -> {
				setSchemeAndLoad(new ImportScheme(null));
				clearing = false;
			});
		}
	}

	/**
	 * Each load starts with a new data manager; the old tree binding is released before the root's
	 * children are bound to the new manager's root lines.
	 */
	private void initDataManager() {
		dataMgr = new ImportDataManager(schemeMgr);		
		if (lineBinding != null) {
			lineBinding.unbind();
		}
		lineBinding = ListBinding.bindFx(dataMgr.getRootElements(), root.getChildren(), itemFactory, itemMapper);
	}

	public ImportScheme getScheme() {
		return schemeProp.get();
	}

	/**
	 * Writes the scheme and records its location in the scheme manager's list of known locations.
	 */
	public void saveScheme(File file) {
		ImportScheme scheme = getScheme();
		scheme.save(file);
		ImportSchemeManager.addToLocationsList(scheme);
	}

	public void setSchemeAndLoad(ImportScheme scheme) {
		// Undoes all preview edits and drops the managers before the new scheme is set, so the
		// refresh triggered by setScheme starts from an empty state.
		cleanupOldSchemeSettings(true);
		setScheme(scheme);
		// A chosen file takes precedence over clipboard text; with neither, only the scheme is
		// applied.
		if (fileToImport.get() != null) {
			loadData();
		} else if (cbDataToImport != null && !cbDataToImport.isBlank()) {
			reloadClipboardData();
		}
	}

	private void setScheme(ImportScheme scheme) {
		// Setting the same instance again would not fire the listener, so it is skipped entirely.
		if (scheme != getScheme()) {
			ImportSchemeManager.addToLocationsList(scheme);
			schemeProp.set(scheme);
		}
	}

	/**
	 * Editor click offsets for the first four types created; newTypeCount is static, so from the
	 * fifth type on in the running program no position is set.
	 */
	private static List<double[]> positions = Arrays.asList(
				new double[] {140, 0.0 }, 
				new double[] {-210, 0.0 }, 
				new double[] { 0.0, 140 }, 
				new double[] { 0.0, -210 });

	private static int newTypeCount = 0;
	
	/**
	 * Copies the scheme's options into this controller before cleaning up, because setColSeparator
	 * and setHierarchyColumns write them back through getScheme.
	 */
	private void refresh(ImportScheme scheme) {
		// create and initialize import scheme manager
		schemeMgr = new ImportSchemeManager(env, scheme);
		scheme.load();
		joinUnique.set(scheme.joinUnique);
		firstRowHasHeadings.set(scheme.firstRowHasHeadings); setColSeparator(scheme.colSeparator); reuseLineElement = scheme.reuseLineElement; setHierarchyColumns(scheme.hierarchyColumns);

		cleanupOldSchemeSettings(false);
		
		// Null means the user refused to change the metamodel, in which case the scheme is
		// discarded by resetting to an empty one.
		List<Object> newElements = initializeAndTestScheme();
		if (newElements == null) {
			clearScheme();
			return;
		}

		schemeMgr.initializeMappings();
	
		// Type mapping facades are filled once from the scheme, while column facades are kept
		// bound to the scheme manager's column list.
		ListBinding.fill(scheme.typeMappings, typeMappings, getTypesFactory());
		if (clmnBinding != null) {
			clmnBinding.unbind();
		}
		clmnBinding = ListBinding.bind(schemeMgr.columns, columns, getColumnFactory(), columnMapper);
		
		// Hands each newly created property or relation type to the first property mapping whose
		// path refers to it, removing it from the list so it is assigned at most once. A property
		// matches when the path resolves to its definition; a type matches when any regular
		// segment of the path has that type.
		if (!newElements.isEmpty()) {
			// analyze paths and assign new elements
			for (TypeMappingFacade tmf : typeMappings) {
				for (PropertyMappingFacade facade : tmf.container.mappings) {
					for (Iterator<Object> it = newElements.iterator(); it.hasNext();) {
						Object o = it.next();
						if (o instanceof PropertyFacade) {
							PropertyDefinition pd = ((PropertyFacade) o).pd;
							IOperand path = facade.pm.getPath();
							if (path != null) {
								if (path.getResultingPropDef() == pd) {
									facade.newProp = (PropertyFacade) o;
									it.remove();
								}
							}
						} else if (o instanceof TypeFacade) {
							TypeDefinition td = ((TypeFacade) o).td;
							IOperand path = facade.pm.getPath();
							while (path != null) {
								if (path.getSegmentType() == td) {
									facade.relType = (TypeFacade) o; 
									it.remove();
									break;									
								}
								path = path.getNextRegularSegment();
							}							
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Returns an empty list when the editor does not allow edits, null when the user declines, and
	 * otherwise the properties and relation types created for property paths.
	 */
	private List<Object> initializeAndTestScheme() {
		List<Object> newElements = new LinkedList<>();
		// The previous scheme-init collector is undone first, so a repeated refresh does not
		// create elements twice.
		if (! startMMTransaction(schemeInitCollector)) return newElements;

		try {
			boolean hasNewMMElements = false;
			// establish type mappings and create respective classes if necessary (resolve classes)
			List<TypeMapping> newTMs = schemeMgr.initializeTypeMappings();
			if (!newTMs.isEmpty()) {
				// The user is asked only once, even when both type and property mappings need new
				// elements.
				if (confirmMMUpdate()) {
					hasNewMMElements = true;
				} else {
					return null;
				}
				for (TypeMapping tm : newTMs) {
					String tdName = tm.getTdName();
					TypeFacade facade = renameOrCreateNewType(tdName);
					// Stops assigning types once creation fails, which happens when editing is
					// disabled.
					if (facade == null) break;
					tm.setType(facade.td);
				}
			}
			List<PropertyMapping> newPMs = schemeMgr.initializePropertyMappings();
			if (!newPMs.isEmpty()) {
				if (!hasNewMMElements && !confirmMMUpdate()) return null;
				for (PropertyMapping pm : newPMs) {
					newElements.addAll(createNewPathElements(pm, null));
				}
			}
			schemeMgr.initializeMergeCriteria();

			return newElements;
		} finally {
			schemeInitCollector = endMMTransaction();			
		}
	}

	/**
	 * A new metamodel is changed without asking; an existing one needs the user's confirmation.
	 */
	private boolean confirmMMUpdate() {
		if (! getMmm().isNew) {
			Message msg = Message.createConfirmMessage(I18NKeys.confirmMMUpdateFromScheme);
			if (!Logger.logMessage(msg)) return false;
		}
		return true;
	}

	/**
	 * Undoes the given earlier collector, makes sure the editor is active and, when editing is
	 * allowed, opens a new collector transaction. Callers must call endMMTransaction only when
	 * this returns true, since that method dereferences mmElementsCollector.
	 */
	public boolean startMMTransaction(CreateMMElementsCollector collector) {
		if (collector != null) {
			collector.undo();
		}
		MMEditorController editor = getMMEditorController();
		if (!editor.isActive()) {
			editor.setActive(true);
		}
		boolean editEnabled = editor.isEditEnabled();
		if (editEnabled) {
			editor.addTransaction(mmElementsCollector = new CreateMMElementsCollector());
		}
		return editEnabled;
	}

	/**
	 * Commits the editor transaction and detaches the collector, returning it only when it
	 * recorded operations so callers can undo it later; an empty one yields null.
	 */
	public CreateMMElementsCollector endMMTransaction() {
		MMEditorController editor = getMMEditorController();
		editor.commitTransaction();
		editor.removeTransaction(mmElementsCollector);
		CreateMMElementsCollector collector = null;
		if (mmElementsCollector.hasOperations()) {
			collector = mmElementsCollector;
		}
		mmElementsCollector = null;
		return collector;
	}

	/**
	 * Undoes and forgets the base-type and scheme-init collectors and disposes the type mapping
	 * facades; with clearData it also rolls back every preview edit and drops the bindings and
	 * both managers.
	 */
	public void cleanupOldSchemeSettings(boolean clearData) {
		clearCollector(baseTypeCollector);
		baseTypeCollector = null;
		clearCollector(schemeInitCollector);
		schemeInitCollector = null;
		for (TypeMappingFacade tm : typeMappings) {
			tm.dispose();
		}
		if (clearData) {
			rollBackAll();
			if (lineBinding != null) {
				lineBinding.unbind();
			}
			lineBinding = null;
			if (clmnBinding != null) {
				clmnBinding.unbind();
			}
			clmnBinding = null;
			dataMgr = null;
			schemeMgr = null;
		}
	}

	/**
	 * Linear identity search; returns null when the transaction was never shadowed.
	 */
	private TransactionWrapper getShadowElement(ITransaction tr) {
		for (TransactionWrapper w : undoShadow) {
			if (w.tr == tr) return w;
		}
		return null;
	}

	private void clearCollector(CreateMMElementsCollector tr) {
		if (tr != null) {
			tr.undo();
			TransactionWrapper w = getShadowElement(tr);
			// Removing a null wrapper from the list is a no-op, so collectors that were never
			// shadowed are handled too.
			undoShadow.remove(w);
		}
	}

	/**
	 * Undoes every entry on this controller's undo stack, most recent first, and discards the redo
	 * list. Collectors created on the fly by these jobs, directly or inside a first-row heading
	 * switch, are removed from the shadow list so transferMMChanges does not replay them.
	 */
	public void rollBackAll() {
		while (!undoList.isEmpty()) {
			ITransaction tr = undoList.pop();
			tr.undo();
			if (tr instanceof IMMEditOnTheFlyJob) {
				CreateMMElementsCollector collector = ((IMMEditOnTheFlyJob)tr).getMMElementsCollector();
				TransactionWrapper w = getShadowElement(collector);
				undoShadow.remove(w);
			} else if (tr instanceof SwitchFirstRowHeadingJob) {
				for (IChangeOperation op : ((SwitchFirstRowHeadingJob) tr).getOperations()) {
					if (op instanceof IMMEditOnTheFlyJob) {
						CreateMMElementsCollector collector = ((IMMEditOnTheFlyJob)op).getMMElementsCollector();
						TransactionWrapper w = getShadowElement(collector);
						undoShadow.remove(w);						
					}										
				}
			}
		}
		// Redo entries are already undone, so only their shadowed collectors are dropped.
		while (!redoList.isEmpty()) {
			ITransaction tr = redoList.remove(0);
			if (tr instanceof IMMEditOnTheFlyJob) {
				CreateMMElementsCollector collector = ((IMMEditOnTheFlyJob)tr).getMMElementsCollector();
				TransactionWrapper w = getShadowElement(collector);
				undoShadow.remove(w);
			} else if (tr instanceof SwitchFirstRowHeadingJob) {
				for (IChangeOperation op : ((SwitchFirstRowHeadingJob) tr).getOperations()) {
					if (op instanceof IMMEditOnTheFlyJob) {
						CreateMMElementsCollector collector = ((IMMEditOnTheFlyJob)op).getMMElementsCollector();
						TransactionWrapper w = getShadowElement(collector);
						undoShadow.remove(w);
					}										
				}
			}
		}
		undoListChanged();
	}	

	/**
	 * Keeps the type definition's name in step with the facade's name property.
	 */
	private void addNameListener(TypeFacade facade) {
		ChangeListener<? super String> listener = (o, old, name) -> facade.td.setName(name);
		facade.name.addListener(listener);		
		typeNameListeners.put(facade, listener);
	}

	private void addNameListener(PropertyFacade facade) {
		// The definition is assigned in createNewProperty only after the name is set, so the first
		// name change arrives while pd is still null.
		ChangeListener<? super String> listener = (o, old, name) -> { if (facade.pd != null) facade.pd.setName(name); };		
		facade.name.addListener(listener);
		propNameListeners.put(facade, listener);	
	}

	private void clearNameListeners() {
		for (Entry<TypeFacade, ChangeListener<? super String>> e : typeNameListeners.entrySet()) {
			e.getKey().name.removeListener(e.getValue());
		}
		typeNameListeners.clear();
		for (Entry<PropertyFacade, ChangeListener<? super String>> e : propNameListeners.entrySet()) {
			e.getKey().name.removeListener(e.getValue());
		}
		propNameListeners.clear();
	}
	
	/**
	 * Replays the import's metamodel edits into the editor's undo list and saves them. Returns
	 * false only when the user refuses to save changes to an existing metamodel; with nothing to
	 * transfer it returns true without saving.
	 */
	private boolean transferMMChanges() {
		// Detached first so the facade name changes below no longer write into the definitions.
		clearNameListeners();
		
		List<IChangeOperation> list = new LinkedList<>();
		for (TransactionWrapper w : undoShadow) {
			if (!w.deleted) {
				if (w.tr instanceof CreateMMElementsCollector) {
					CreateMMElementsCollector tr = (CreateMMElementsCollector) w.tr;
					// A collector already undone contributes nothing; the others are flattened
					// into their single operations.
					if (!tr.undone) {
						// these transactions are only added inside the import scheme initialization
						// and are not affected by any import data changes --------------------
						for (IChangeOperation op : tr.getOperations()) {
							// reset element names
							if (op instanceof SetValueJob) {
								Object e = ((SetValueJob)op).element;
								// Names on the touched definitions are set to fixed literals
								// before the operations are listed.
								if (e instanceof TypeFacade) {
									((TypeFacade) e).td.setName("T"); 
								} else if (e instanceof PropertyFacade) {
									((PropertyFacade) e).pd.setName("");
								}
							} else if (op instanceof CreateNewMMTypeTransaction) {
								((CreateNewMMTypeTransaction) op).getType().td.setName("T");
							}
							list.add(op);
						}												
					}
				} else {
					list.add(w.tr);
				}
			}
		}
		
		if (!list.isEmpty()) {
			MMEditorController editor = getMMEditorController();
			if (! editor.mmm.isNew) {
				Message msg = Message.createConfirmMessage(I18NKeys.confirmMMSaving);
				if (!Logger.logMessage(msg)) {
					return false;
				}
			}
			// After saving, the metamodel counts as existing, so later imports ask before changing
			// it.
			editor.mmm.isNew = false;
			transferring = true;
			List<ITransaction> mmlist = editor.undoList;
			if (mmlist.size() > earlierSetMMElementsSize) {
				// Removes the editor's later undo entries, starting at the size recorded in
				// initialize; the operations gathered from undoShadow are appended in their place.
				mmlist.subList(earlierSetMMElementsSize, mmlist.size()).clear();
			}
			// The transferring flag keeps the undo listener from shadowing these entries again.
			for (IChangeOperation op : list) mmlist.add((ITransaction) op);
			editor.clearRedoList();
			// Clears this controller's own undo history, since the edits now live in the editor's
			// list.
			clearUndoList();
			getPersistor().doSaveData(ExecutionEngine.getActualTask()); 
			// Renaming a base type above re-parsed the mappings' paths while the property names were
			// reset; with the names saved back they are parsed again.
			for (ColumnMapping cm : schemeMgr.columns) for (PropertyMapping pm : cm.pMappings.values()) pm.getRuleManager().refresh();
		}
		return true;
	}

	/**
	 * Records the transaction both in the import transaction and on this controller's undo stack,
	 * so applyToModel can move it into the model history.
	 */
	public void addMMTransaction(ITransaction tr) {
		this.tr.add(tr);
		super.addAndCommitTransaction(tr);
	}

	/**
	 * Creates a type through the editor's create command, adds it to the metamodel and records it
	 * in the open collector. Requires a transaction opened by startMMTransaction; returns null
	 * when editing is disabled.
	 */
	public TypeFacade createNewType(String name) {
		MMEditorController editor = getMMEditorController();
		if (editor.isEditEnabled()) {
			JobContext ctx = new JobContext(null);
			ctx.properties.put(IElementManager.class, editor);
			if (newTypeCount < positions.size()) {
				double[] pos = positions.get(newTypeCount++);
				ctx.setClickedAt(pos[0], pos[1]);
			}
			ctx.params = name;
			CreateNewMMTypeTransaction.COMMAND.execute(ctx);
			// The command leaves the new facade on top of the editor's type collection.
			TypeFacade facade = editor.allTypes.peek();
			MetaModel mm = getMmm().getMetaModel();
			mm.addType(facade.td);
			// The name given at creation is written to the definition; the listener follows renames.
			facade.updateName();
			addNameListener(facade);
			mmElementsCollector.addType(facade.td);
			mmElementsCollector.mm = mm;
			return facade;
		}
		return null;
	}

	/**
	 * Goes through SetValueJob so the rename is an undoable editor transaction.
	 */
	public void renameType(TypeFacade facade, String name) {
		SetValueContext<String> ctx = new SetValueContext<>(facade);
		ctx.prop = facade.name;
		ctx.value = name;
		ctx.msg = new I18NMessage(TypeChangeEvent.nameChanged, name);
		ctx.properties.put(IElementManager.class, getMMEditorController());							
		SetValueJob.COMMAND.execute(ctx);
	}

	public String renameProperty(PropertyFacade facade, String name) {
		SetValueContext<String> ctx = new SetValueContext<>(facade);
		ctx.prop = facade.name;
		ctx.value = name;
		ctx.msg = new I18NMessage(PropertyChangeEvent.nameChanged, name);
		ctx.properties.put(IElementManager.class, getMMEditorController());							
		SetValueJob.COMMAND.execute(ctx);
		// Returns the facade's name after the job, which may differ from the requested one.
		return facade.getName();
	}

	/**
	 * Runs the delete command and commits the resulting transaction in the editor.
	 */
	public void deleteProperty(PropertyFacade facade) {
		JobContext ctx = new JobContext(facade);
		getMMEditorController().addAndCommitTransaction((ITransaction) DeleteElementJob.COMMAND.execute(ctx));
	}

	/**
	 * Walks the property path from the mapping's type and creates whatever is missing: a relation
	 * to a new or existing type for an inner segment, a property for the last one. For
	 * "address.city" on a type without "address", it gets or creates type "Address" with a
	 * relation, then creates "city" on it. Returns only the newly created elements, or an empty
	 * list when a creation fails.
	 */
	public List<Object> createNewPathElements(PropertyMapping pm, TypeDefinition propType) {
		String propertyPath = pm.getPropertyPath();
		// Dots with surrounding whitespace separate segments, so "a . b" yields "a" and "b".
		String[] segments = propertyPath.split("\\s*\\.\\s*");
		List<Object> newElements = new LinkedList<>();
		if (!propertyPath.isBlank()) {
			TypeDefinition td = pm.tMapping.getType();
			int i = -1;
			for (String segment : segments) {
				i++;
				PropertyDefinition pd = td.getPropDef(segment);
				if (pd != null) {
					td = pd.getType();
				} else {
					// The last segment is found by reference, since it is the array's own element.
					if (segment == segments[segments.length - 1]) {
						PropertyFacade newProp = createNewProperty(td, segment, propType);
						if (newProp == null) return Collections.emptyList();
						newElements.add(newProp);
						// The created property may carry an adjusted name, so the path is
						// rewritten with it.
						segments[i] = newProp.getName();
						break;
					} else {
						// Checked before the call, since createNewRelation creates the type and
						// the lookup would then succeed.
						boolean isNew = getMMEditorController().getTypeFacade(segment) == null;
						TypeFacade relType = createNewRelation(td, segment);
						if (relType == null) return Collections.emptyList();
						if (isNew) {
							newElements.add(relType);							
						}
						td = relType.td;
					}
				}
			}

			// The rewritten path becomes the rule text and is parsed again against the changed
			// metamodel.
			String adapted = StringUtil.join(segments, ".");
			pm.getRuleManager().setInitialText(adapted);
			pm.getRuleManager().refresh();
		}
		return newElements;
	}

	/**
	 * Returns the type named by the segment, creating it with a capitalized name and adding a
	 * relation from the given type when editing is allowed. Without edit permission it returns the
	 * existing type, or null when none exists.
	 */
	public TypeFacade createNewRelation(TypeDefinition td, String segment) {
		MMEditorController editor = getMMEditorController();
		TypeFacade base = editor.getTypeFacade(td);
		TypeFacade type = editor.getTypeFacade(segment);
		if (editor.isEditEnabled()) {
			if (type == null) {
				type = createNewType(StringUtil.firstUpperCase(segment));	
			}
			if (!editor.hasRelation(base, type)) {
				RelationFacade rel = type.createNewRelation(base);
				MetaModelModifier.createNewRelations(rel);
				// Both sides of the new relation are recorded so the collector can undo them.
				mmElementsCollector.addProperty(rel.pd1);
				mmElementsCollector.addProperty(rel.pd2);
			}
		}
		return type; 
	}

	/**
	 * Finds or creates the property on the facade of the given type. If the requested name is
	 * missing, the editor's adapted name is tried; only when that is missing too is a new property
	 * created. Null is returned when the property is missing and editing is disabled.
	 */
	private PropertyFacade createNewProperty(TypeDefinition td, String name, TypeDefinition propType) {
		MMEditorController editor = getMMEditorController();
		TypeFacade type = editor.getTypeFacade(td);
		PropertyFacade prop = type.getPropFacade(name);
		if (prop == null) {
			if (editor.isEditEnabled()) {
				String adapted = type.controller.adaptPropertyName(name, type);
				if ((prop = type.getPropFacade(adapted)) == null) {
					prop = type.props.getNewElement();
					addNameListener(prop);
					SetValueContext<String> ctx = new SetValueContext<>(prop);
					ctx.prop = prop.name;
					ctx.value = adapted;
					ctx.msg = new I18NMessage(PropertyChangeEvent.nameChanged, ctx.value);
					ctx.properties.put(IElementManager.class, editor);							
					SetValueJob.COMMAND.execute(ctx);
					// When the editor changed the name, the requested name is kept as the default
					// heading.
					if (!name.equals(prop.getName())) {
						ctx = new SetValueContext<>(prop);
						ctx.prop = prop.defltHeading;
						ctx.value = name;
						ctx.msg = new I18NMessage(PropertyChangeEvent.displayChanged, ctx.value);
						ctx.properties.put(IElementManager.class, editor);							
						SetValueJob.COMMAND.execute(ctx);				
					}
					// String is the default target type, so only other types are set explicitly.
					if (propType != null && propType != BaseTypeFactory.getStringType()) {
						SetValueContext<TypeDefinition> ctx2 =  new SetValueContext<>(prop);
						ctx2.prop = prop.targetType;
						ctx2.value = propType;
						ctx2.msg = new I18NMessage(PropertyChangeEvent.typeChanged, ctx2.value);
						ctx2.properties.put(IElementManager.class, editor);							
						SetValueJob.COMMAND.execute(ctx2);
					}
					TypeDefinition ptype = prop.getTargetType();
					// The definition is built from the facade's final state and registered with
					// the collector.
					prop.pd = new PropertyDefinition(prop.type.td, prop.getName(), ptype);
					mmElementsCollector.addProperty(prop.pd);
				} else {
					addNameListener(prop);
				}
			}			
		} else {
			addNameListener(prop);
		}
		return prop;
	}

	//---------------------------------------------------------------------------------------
	//
	//	data import management functions
	//
	//---------------------------------------------------------------------------------------
	
	/**
	 * Sets the file that contains the data to import and loads it.
	 * @param file the data file
	 */
	public void setFileToImport(File file) {
		// A null or unchanged file is ignored; replacing loaded data requires confirmation.
		if (file != null && !file.equals(fileToImport.get()) && (!hasData() || Logger.logMessage(Message.createConfirmMessage(I18NKeys.overridePreview)))) {
			if (excelToImport != null) {
				try {
					excelToImport.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			excelToImport = null;
			fileToImport.set(file);		
			loadData();
		}
	}

	/**
	 * Load the imported data.
	 */
	public void loadData() {
		final File file = fileToImport.get();
		// Ignored while a load is running; the work runs on a background task.
		if (file != null && !isLoading()) {
			ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true) {
				
				public void execute() {
					initDataManager();
					if (ImportModelMerger.PEFORMANCE_TEST) {
						ImportDataManager.start = System.currentTimeMillis();
					}
					try {
						if (file.toString().endsWith(EXCEL)) {
							if (excelToImport == null) {
								try {
									// Opened once per file, with no password and in read-only
									// mode, and kept for later loads of the same file.
									excelToImport = WorkbookFactory.create(file, null, true);
								} catch (FileNotFoundException e) {
									Logger.showMessage(de.evbenia.importing.I18NKeys.cannotOpenFile, e);
									return;
								}
							}
							// create base type and assign to type mapping
							establishBaseType();
							dataMgr.importData(excelToImport, this);
							lastFile = file;
						} else {
							lastFile = null;
							// Any suffix other than the workbook one is read as text and split by
							// colSeparator.
							String data = FileUtil.read(new FileInputStream(file));
							if (ImportModelMerger.PEFORMANCE_TEST) {
								System.out.println("data from clipboard received after " + (System.currentTimeMillis() - ImportDataManager.start) + " ms. ");
							}
							// create base type and assign to type mapping
							establishBaseType();
							dataMgr.importData(data, colSeparator, this);
						}
						// Applies the saved heading option to the freshly loaded rows through an
						// undoable job.
						if (firstRowHasHeadings.get()) {
							JobContext ctx = new JobContext(null);
							ctx.properties.put(ImportController.class, ImportController.this);
							SwitchFirstRowHeadingJob.COMMAND.execute(ctx);
						}
					} catch (Exception e) {
						Logger.showError(this, de.evbenia.importing.I18NKeys.importFailed, e);
					}
				}
			});
		}		
	}
	
	/**
	 * Load the data from the clipboard
	 */
	public void loadClipboardData() {
		// The clipboard is read through FXRunner, since the system clipboard belongs to the FX
		// thread.
		ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true) {
						
			public void execute() {
				try {
					FXRunner.run(() -> {
						cbDataToImport = Clipboard.getSystemClipboard().getString();
					});
					if (cbDataToImport == null || cbDataToImport.isBlank()) {
						Logger.showMessage(I18NKeys.noData);						
					} else {
						// Loads only when nothing is loading and no data exists; otherwise the
						// clipboard text is just stored.
						if (!isLoading()  && !hasData()) {
							initDataManager();
							if (ImportModelMerger.PEFORMANCE_TEST) {
								ImportDataManager.start = System.currentTimeMillis();
							}

							// create base type and assign to type mapping
							establishBaseType();
							doLoadClipboardData(this);
						}
					}						
				} catch (Exception e) {
					Logger.showError(this, de.evbenia.importing.I18NKeys.importFailed, e);
				}
			}					
		});
	}

	/**
	 * Parses the stored clipboard text again into a new data manager; unlike the first load it
	 * neither checks for existing data nor establishes a base type.
	 */
	private void reloadClipboardData() {
		ExecutionEngine.runInNewThread(new Task(I18NKeys.loadData, true) {

			@Override
			public void execute() {
				try {
					initDataManager();
					if (ImportModelMerger.PEFORMANCE_TEST) {
						ImportDataManager.start = System.currentTimeMillis();
					}
					doLoadClipboardData(this);
				} catch (Exception e) {
					Logger.showError(this, de.evbenia.importing.I18NKeys.importFailed, e);
				}
			}			
		});		
	}
	
	private void doLoadClipboardData(Task task) throws EvaluationException {
		dataMgr.importData(cbDataToImport, colSeparator, task);
		if (firstRowHasHeadings.get()) {
			JobContext ctx = new JobContext(null);
			ctx.properties.put(ImportController.class, ImportController.this);
			SwitchFirstRowHeadingJob.COMMAND.execute(ctx);
		}		
	}
	
	/**
	 * Apply the data to the workspace model.
	 * @param task the task executing this method
	 */
	public void applyToModel(Task task) {
		// Nothing is merged when the user refuses to save the metamodel changes.
		if (!transferMMChanges()) return;
		ModelHistoryManager hMgr = getHistoryManager();
		// The transactions move from this controller's undo stack into the import transaction
		// registered with the history manager.
		for (IChangeOperation op : tr.getOperations()) {
			removeTransaction((ITransaction) op);
		}
		UndoService.getDefault().registerUndoManager(hMgr);
		hMgr.addTransaction(tr);
		// Stored so cancelImport can set its canceled flag while merging runs.
		modelMerger = new ImportModelMerger(dataMgr, env);
		modelMerger.applyToModel(dataMgr.getRootElements(), task);
		dataProcessed.set(!modelMerger.canceled);
		// A canceled merge rolls back the whole import transaction, so the model stays as before.
		if (modelMerger.canceled) {
			hMgr.rollbackCurrentTransaction();
		} else {
			hMgr.commitTransaction();
		}
		dataPending.setSelf(false);
		if (saveAsView.get()) {
			// The view is built from the first type mapping, listing every property path that is
			// not blank.
			TypeMappingFacade tm = typeMappings.get(0);
			JobContext ctx = new JobContext(tm.getType());
			for (var pm : tm.container.mappings) {
				String fullPath = pm.getFullPath();
				if (fullPath != null && !fullPath.isBlank()) {
					ctx.add(fullPath);
				}
			}
			CreateMergerViewJob.COMMAND.execute(ctx);
		}
	}
	
	/**
	 * Cancel importing the data during apply such that this all happens in one data processing.
	 */
	public void cancelImport() {
		// Requires a prior applyToModel, which creates the merger.
		modelMerger.canceled = true;
	}

	/**
	 * Returns whether the preview data was processed to the model when calling {@link #applyToModel(Task)}.
	 * This might be canceled by the user.
	 * @return true if data processed, false otherwise
	 */
	public boolean isDataProcessed() {
		return dataProcessed.get();
	}

	//---------------------------------------------------------------------------------------
	//
	//	scheme related functions
	//
	//---------------------------------------------------------------------------------------

	public List<TypeDefinition> getTypes() {
		return getMmm().getMetaModel().types;
	}

	private Function<TypeMapping, TypeMappingFacade> typeFactory;

	/**
	 * Created lazily and reused, so each scheme refresh uses the same factory instance.
	 */
	private Function<TypeMapping, TypeMappingFacade> getTypesFactory() {
		if (typeFactory == null) {
			typeFactory = tm -> {
				return new TypeMappingFacade(ImportController.this, tm);
			};
		}
		return typeFactory;
	}

	private PropertyMappingFacade championProp;

	public PropertyMappingFacade getChampionProperty() {
		return championProp;
	}

	/**
	 * Only the first proposed property is kept; passing null clears it so another can be set.
	 */
	public void setBaseTypeProperty(PropertyMappingFacade prop) {
		if (championProp == null || prop == null) {
			championProp =prop;
		}
	}
	
	/**
	 * Gives the first type mapping a type when it has none and the scheme manager is empty. A
	 * workbook's first sheet name is used as the type name; text and clipboard data pass null. The
	 * collector is kept so cleanup can undo the new type.
	 */
	private void establishBaseType() {
		TypeMappingFacade tm = typeMappings.get(0);
		if (tm == null || tm.getType() != null) {
			return;
		}

		if (schemeMgr.isEmpty()) {
			if (startMMTransaction(baseTypeCollector)) {
				String name = excelToImport != null ? excelToImport.getSheetAt(0).getSheetName() : null;
				TypeFacade newType = renameOrCreateNewType(name);
				tm.setTempFacade(newType);
				baseTypeCollector = endMMTransaction();
			} 
		}		
	}

	/**
	 * A metamodel holding only its untouched default first type reuses and renames that type
	 * instead of adding another; a null name leaves it unchanged.
	 */
	private TypeFacade renameOrCreateNewType(String name) {
		MMEditorController editor = getMMEditorController();
		if (editor.allTypes.size() == 1) {
			TypeFacade facade = editor.allTypes.get(0);
			if (facade.getName().equals(de.evbenia.model.I18NKeys.firstType.getText())) {
				if (name != null) {
					addNameListener(facade);
					renameType(facade, name);
				}
				return facade;					
			}					
		}
		return createNewType(name);
	}
	
	//---------------------------------------------------------------------------------------
	//
	//	column related functions
	//
	//---------------------------------------------------------------------------------------

	private Function<ColumnMapping, ColumnMappingFacade> columnFactory;

	private Function<ColumnMapping, ColumnMappingFacade> getColumnFactory() {
		if (columnFactory == null) {
			columnFactory = cm -> {
				return new ColumnMappingFacade(ImportController.this, cm);
			};
		}
		return columnFactory;
	}

	/**
	 * Facades are matched to mappings by identity when the binding updates.
	 */
	private TwoParamFunction<ColumnMapping, ColumnMappingFacade,Boolean> columnMapper = (m,f) -> m == f.mapping;

	//---------------------------------------------------------------------------------------
	//
	//	merging related functions
	//
	//---------------------------------------------------------------------------------------

	/**
	 * Returns the existing merge criterion or creates a new one
	 * @param pm for this property mapping
	 * @return an existing or new merge criterion
	 */
	public MergeCriterion getOrCreateMergeCriterion(PropertyMapping pm) {
		// Delegates to the scheme manager, which holds the merge criteria.
		return schemeMgr.getOrCreateMergeCriterion(pm);
	}

	/**
	 * One task per mode is kept so repeated requests pass the same instance to runCollectively.
	 */
	private Task refreshMappingsTaskUndo = getRefreshMappingsTask(false);
	private Task refreshMappingsTaskReset = getRefreshMappingsTask(true);

	private Task getRefreshMappingsTask(boolean reset) {
		return new Task(null, true) {
			@Override
			public void execute() {
				try {
					// Read once into a local, since the field may be cleared while the task runs.
					ImportDataManager mgr = dataMgr;
					if (mgr != null) {
						mgr.refreshMappingAssignment(this, reset);						
					}
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}
		};
	}


	/**
	 * Reassigns all mappings from the actual model to the merge criteria within this controller.
	 * This is necessary after initial loading. Use this when refreshing mapping settings like
	 * merge criteria of properties are changed.
	 * @param reset if {@code true} the controller is set to load state, else undo and redo operations have been performed and elements should be preserved
	 */
	public void refreshMappingAssignment(boolean reset) {
		// Does nothing before data is loaded.
		if (dataMgr != null) {
			if (reset) {
				if (refreshMappingsTaskReset == null) {
					refreshMappingsTaskReset = getRefreshMappingsTask(true);
				}
				ExecutionEngine.runCollectively(500, refreshMappingsTaskReset);
			} else {
				if (refreshMappingsTaskUndo == null) {
					refreshMappingsTaskUndo = getRefreshMappingsTask(false);
				}
				ExecutionEngine.runCollectively(500, refreshMappingsTaskUndo);				
			}
		}
	}

	public void cancelRefresh() {
		if (dataMgr != null) {
			dataMgr.cancelRefresh();			
		}
	}
	
	/**
	 * Compute all merge criteria for the given line and cell.
	 * Reduce the list for each merge criteria to a list of exactly one
	 * ant set the first element of this list to the actual cell.
	 * @param line the line that is affected
	 * @param cell the cell that has changed
	 * @param resetAutoAssigned whether to reset the mapping assignment
	 */
	public void adaptRelationCells(LineWrapper line, CellWrapper cell, boolean resetAutoAssigned) {
		// Only cells tied directly to a merge criterion are recomputed; their cached candidate
		// lists are dropped first so prepareValidElements rebuilds them.
		if (cell.hasDirectMergeCriteria()) {
			ImportElementWrapper wrapper = cell.getElementWrapper();
			MergeCriterion mm = wrapper.mergeCriterion;
			line.valid.remove(mm);
			line.validRaw.remove(mm);
			prepareValidElements(line, mm);
			List<IElement> list2 = line.valid.get(mm);
			// Exactly one candidate is assigned. It counts as auto-assigned unless reset is
			// requested and the element is already among the wrapper's existing elements.
			if (list2 != null && list2.size() == 1) {
				IElement value = list2.get(0);
				wrapper.setAutoAssigned(!resetAutoAssigned || ! wrapper.getExisting(dataMgr.ctx).contains(value));
				setElement(wrapper, value);
				// Cells sharing the wrapper are refilled with the assigned element's values; an
				// empty-relation wrapper is only marked as resolved instead.
				if (!"EMPTY_RELATION".equals(wrapper.mergeKey)) {
					for (CellWrapper cell2 : line.getAllCellWrappers()) {
						if (cell2.getElementWrapper() == wrapper) {
							fillValue(cell2);
							cell2.updateStatus();
						}
					}					
				} else {
					wrapper.mergeKey = "WAS_EMPTY_RELATION";
				}					
			} else {
				// With zero or several candidates, a formerly empty relation returns to its empty
				// marker; any other wrapper loses its element.
				if ("WAS_EMPTY_RELATION".equals(wrapper.mergeKey)) {
					wrapper.mergeKey = "EMPTY_RELATION";
				} else {
					setElement(wrapper, null);
					wrapper.setAutoAssigned(false);
				}
			}
			cell.updateStatus();
		}
	}
	
	/**
	 * Evaluation errors are printed and the wrapper keeps whatever state the call left.
	 */
	private void setElement(ImportElementWrapper wrapper, IElement value) {
		try {
			wrapper.setElement(value);
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
	}

	//---------------------------------------------------------------------------------------
	//
	//	tree related functions
	//
	//---------------------------------------------------------------------------------------

	private TwoParamFunction<LineWrapper,TreeItem<LineWrapper>,Boolean> itemMapper = (line, item) -> line == item.getValue();

	/**
	 * Builds an expanded tree item per line and binds its children recursively, so nested lines
	 * appear at every depth.
	 */
	private Function<LineWrapper, TreeItem<LineWrapper>> itemFactory = new Function<LineWrapper, TreeItem<LineWrapper>>() {
		@Override
		public TreeItem<LineWrapper> apply(LineWrapper line) {
			TreeItem<LineWrapper> item = new TreeItem<>(line);
			item.setExpanded(true);
			ListBinding.bindFx(line.getChildren(), item.getChildren(), itemFactory, itemMapper);
			return item;
		}
	};

	public boolean propertyMappingMoved(PropertyMapping moved, PropertyMapping ref) {
		return false;
	}

	public void updateTypes(boolean remove) {
	}

	private void updatePaths() {
		boolean isAffected = false;
	}

	//---------------------------------------------------------------------------------------
	//
	//	treeview related processing area
	//
	//---------------------------------------------------------------------------------------

	public List<IViewArea> treeViews;

	public boolean hasReferenceViews(CellStatus status) {
		// Views are looked up for a cell that is ready, not suspect and has an element, or for any
		// cell with a nonzero assignment state; the result stays in treeViews for the caller.
		boolean canShow = status.isReadyForAction() && status.isLineNotSuspectOrToBeIgnored() && status.hasElement() || status.getAssignmentState() != 0;
		treeViews = canShow ? ViewWindowsManager.getDefault().findViewsThatShow(status.getType()) : null;
		return treeViews != null && !treeViews.isEmpty();
	}

	public void createDeletedChildren(LineWrapper line) {
		
	}
	
	public boolean isLoading() {
		if (dataMgr != null && dataMgr.isLoading()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		// Controllers count as equal when they import the same file, including when neither has
		// one.
		if (!(o instanceof ImportController)) return false;
		ImportController c = (ImportController) o;
		File file1 = fileToImport.get();
		File file2 = c.fileToImport.get();
		return Objects.equals(file1, file2);
	}

	public final BooleanProperty firstRowHasHeadings = new SimpleBooleanProperty();

	/**
	 * Separator used to split text and clipboard data; "TAB" is the default when none is given.
	 */
	public String colSeparator = "TAB";

	public void handleRuleDrop(TypeDefinition td, ColumnMappingFacade cm, List<PropertyDefinition> pds) {
		if (!pds.isEmpty()) {
			handlePropertyDrop(td, cm, pds);		
		}
	}

	private void handlePropertyDrop(TypeDefinition td, ColumnMappingFacade cm, List<PropertyDefinition> pds) {
	}

	private int hierarchyStart = -1;
	private int hierarchyEnd = -1;
	
	/**
	 * Parses a range like "B-D" into start and end indexes; a single value sets both to the same
	 * index, and an end below the start is raised to the start. The normalized text is stored in
	 * the scheme and both bounds are copied into the scheme manager.
	 */
	public String setHierarchyColumns(String text) {
		String[] colNums = text.split("-");
		hierarchyStart = ImportUtil.decodeIndex(colNums[0]);
		hierarchyEnd = colNums.length > 1 ? ImportUtil.decodeIndex(colNums[1]) : hierarchyStart;
		if (hierarchyEnd < hierarchyStart) hierarchyEnd = hierarchyStart;			
		getScheme().hierarchyColumns = getHierarchyColumnsString(); schemeMgr.hierarchyStart = hierarchyStart; schemeMgr.hierarchyEnd = hierarchyEnd;
		return getHierarchyColumnsString();
	}

	public String getHierarchyColumnsString() {
		// Returns "" when unset, a single encoded index when start equals end, otherwise "start -
		// end".
		return hierarchyStart == - 1 ? "" : hierarchyStart == hierarchyEnd ? 
							ImportUtil.encodeIndex(hierarchyStart) : 
								ImportUtil.encodeIndex(hierarchyStart) + " - " + ImportUtil.encodeIndex(hierarchyEnd);
	}


	public boolean reuseLineElement;
	
	
	/**
	 * Kept in both the controller and the scheme so a saved scheme restores it.
	 */
	public void setReuseLineElement(boolean reuseLineElement) {
		this.reuseLineElement = reuseLineElement;		
		getScheme().reuseLineElement = reuseLineElement;
	}

	/**
	 * An interface to be implemented by all {@link ITransaction} sub classes that are capable of
	 * registering additional implicitly activated transaction that are passed as an attribute
	 * to convert additional referenced objects respectively relations. 
	 */
	public interface IMMEditOnTheFlyJob {
		/**
		 * Returns the metamodel elements collector if applicable
		 * @return the metamodel elements collector
		 */
		public CreateMMElementsCollector getMMElementsCollector();
	}

	/**
	 * Null or empty text falls back to "TAB"; the value is written into the scheme and returned.
	 */
	public String setColSeparator(String text) {
		if (text != null && ! text.isEmpty()) {
			colSeparator = text;
		} else {
			colSeparator = "TAB";
		}
		getScheme().colSeparator = colSeparator;
		return colSeparator;
	}

}
