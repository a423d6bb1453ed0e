/*
 * Writes parsed import lines into the model. The list form of applyToModel switches the current
 * user to the import admin role, processes each root line, collects failures in one cover message
 * and restores the previous role in a finally block. The per-line form skips or unrelates lines by
 * their state. Otherwise it creates missing elements along the line base, writes each mapped cell
 * value along its path, and then recurses into the child lines. createIntermediateElements fills
 * empty wrappers up the parent chain and reuses new elements by merge key through
 * newElementsCache. The canceled flag is checked between lines.
 */
package de.evbenia.importing.process;

import de.evbenia.admin.access.entities.Role;
import de.evbenia.admin.access.process.CurrentUserManager;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.ImportElementWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.environment.Environment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class merges import data according to import schemes to the existing
 * model.
 *
 */
public class ImportModelMerger {

	public final static int INFO_STEP = 1000;
	
	/**
	 * When true, timing is printed every 1000 root lines and once at the end of a run.
	 */
	public static boolean PEFORMANCE_TEST = false;
	
	private final ImportDataManager dataMgr;
	
	private final Environment env;

    /**
     * Maps merge keys to elements created during the current run, so lines with the same key share
     * one new element. It is cleared at the start of each list run.
     */
    private Map<String, TypedElement> newElementsCache = new HashMap<>();

	/**
	 * Checked before each root line, at the start of each line and before each child line. Setting
	 * it stops further lines but lets the current line's columns finish.
	 */
	public boolean canceled;

	protected Message problems;
	
	public ImportModelMerger(ImportDataManager dataMgr, Environment env) {
		this.dataMgr = dataMgr;
		this.env = env;
	}
	
	public ModelKernelManager getKernelManager() {
		return (ModelKernelManager) env.getComponent("KernelManager");
	}
	
	public ElementEditingManager getEditor() {
		return (ElementEditingManager) env.getComponent("ElementEditor");
	}
	
	private CurrentUserManager getCurrentUserManager() {
		return (CurrentUserManager) env.getComponent("CurrentUserManager");
	}

	public void applyToModel(List<LineWrapper> rootElements, Task task) {

		long start = System.currentTimeMillis(); 
		long avg = 0;
		newElementsCache.clear();
		
		// The total comes from dataMgr. Each processed line, including child lines, advances
		// progress by one step.
		task.startProgressTask(I18NKeys.applyChanges, dataMgr.getNumberOfElements(rootElements));
		
		CurrentUserManager userManager = getCurrentUserManager();
		Role oldRole = userManager.getCurrentRole();
		// The previous role is restored in finally, even when a line throws.
		userManager.setAdminForImport();
		
		Message problems = Message.createCoverMessage(this, I18NKeys.problems);
		
		try {
			int counter = 0;
			long time;
			for (LineWrapper line : rootElements) {
				// Errors are caught per root line, so one failing line does not stop the rest.
				try {
					if (canceled) {
						break;
					}
					time = System.currentTimeMillis();
					applyToModel(line, problems, task);
					time = System.currentTimeMillis() - time;
					avg += time;
					
					if (PEFORMANCE_TEST) {
						counter ++;
						// avg sums the times of the last 1000 root lines, so dividing by 1000
						// gives the per-line mean. For example, a total of 2500 ms prints 2.
						if (counter % 1000 ==0) {
							System.out.println(counter + " root lines merged in " + (System.currentTimeMillis()-start) + " ms. line-average:" + (avg / 1000));
							avg = 0;
						}
					}
				} catch (Exception e) {
					problems.addError(I18NKeys.importError, e);
				}
			}
			// The cover message is logged only when at least one error was collected.
			if (!problems.isEmpty()) {
				problems.severity=1;
				Logger.logMessage(problems);
			}
		}
		finally {
			userManager.setCurrentRole(oldRole);
			if (PEFORMANCE_TEST) {
				System.out.println("elements merged in " + (System.currentTimeMillis()-start) + " ms. ");
			}
		}
	}

	public void applyToModel(LineWrapper line, Message problems, Task task) {

		if (task != null) {
			task.stepProgress();
		}
		// Cell statuses are fixed before the skip checks, so this also runs for lines that are
		// then skipped.
		for (CellWrapper cell : line.getAllCellWrappers()) {
			cell.fixStatus();
		}
		if (line.ignored || line.suspect || !line.getRawCandidates().isEmpty() || canceled) {
			return;
		}
		else if (line.deleted) {
			// A deleted line whose related line has the same parent is left untouched.
			if ((line.related != null) && (line.related.getParent() == line.getParent())) {
				return;
			}
			// unrelate the deleted line's element from the parent line's element
			ImportElementWrapper child = getFirstChildOfParent(line);
			// Any failure while unrelating is added to the problems.
			try {
				// The wrapper used here is the parent line's base wrapper, or null when it is not
				// on the chain above this line's base.
				PropertyHandler.unrelate((TypedElement) child.getElement(), line.base.segment.getPd(), line.getActualBaseElement());
			}
			catch (Exception e) {
				problems.addError(I18NKeys.cannotUnrelate, e);
			}
			return;
		}
		else if (line.wasDeleted) {
			return;
		}
		
		TypeDefinition td = line.getType();
		EvaluationContext ctx = line.base.segment.lineContext;

		try {
			// With isBase true, missing elements on the base chain are created without consulting
			// canCreateNewElements. A failure is recorded, and the columns are still processed.
			createIntermediateElements(line.base, true);
		} catch (Exception e) {
			// The index is shifted by one to give a one-based line number.
			problems.addError(new I18NMessage(I18NKeys.importErrorLine, line.getIndex()+1, ""), e);
		}

		for (ColumnMapping columnMapping : dataMgr.schemeMgr.getNonEmptyMappings()) {

			PropertyMapping pm = columnMapping.getPropertyMapping(td);
			IOperand path = pm.getPath();
			if (path == null || (path.getSegmentType().isBaseType() && pm.checkOnly)) {
				// pure parsing columns / command columns
				continue;
			}
			CellWrapper cell = line.getCell(columnMapping);
			if (cell == null) {
				// if no cell is available, line is not in correct state.
				continue;
			}
			ImportElementWrapper wrapper = cell.getElementWrapper();
			IElement value = cell.getCurrentConverted();

			try {
				PropertyDefinition pd = cell.cascade.segment.getPd();
				if (pd == null) {
					throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, cell.cascade.segment.operand));
				}
				// A cell on the line base, or one without direct merge criteria, writes its
				// converted value straight along its own path.
				if (wrapper.segment.isLineBase() || !cell.hasDirectMergeCriteria()) {
					// set the converted value along the cell's own path
					cell.cascade.setElement(value);
					
					// If the path runs through an EMPTY_RELATION wrapper, the relation is removed
					// instead and the column is done.
					if (unrelateEmptyElements(line, cell.cascade,problems)) {
						continue;
					}
					
					// The cascade runs only when every element along the path exists or could be
					// created.
					if (createIntermediateElements(cell.cascade, false)) {
						Evaluator.executeElementCascade(cell.cascade.segment, null, true, false, true, ctx);
					}
				}
				else {
					pd = wrapper.segment.getPd();
					if (pd != null && pd.isToMany()) {
						// adding multiple relations
						List<IElement>  valids = line.getValids(wrapper);
						List<TypedElement> existing = wrapper.getExisting(dataMgr.ctx);
						EvaluationResultSegment previous = null;
						boolean after = true;

						// Typed elements are related directly. Other values get a new element
						// whose merge key is type name, value and a trailing comma. For example,
						// type Person with value Smith gives "Person,Smith,".
						for (IElement element : valids) {
							if (element instanceof TypedElement) {
								wrapper.segment.setElement(element);
								Evaluator.executeElementCascade(wrapper.segment, previous, after, false, true, ctx);
							}
							else {
								if (!wrapper.canCreateNewElements()) {
									continue;
								}
								wrapper.mergeKey = new StringBuilder().append(wrapper.segment.getType().getName()).append(",").append(element.getStringValue()).append(",").toString();
								wrapper.setAutoAssigned(true);
								wrapper.segment.setElement(null);
								cell.cascade.setElement(element);
								createIntermediateElements(wrapper, false);
								Evaluator.executeElementCascade(cell.cascade.segment, previous, after, false, true, ctx);
								element = wrapper.segment.getElement();
							}
							existing.remove(element);
							// previous holds the element handled last and is passed with after to
							// the next cascade call.
							if (previous == null) {
								previous = new EvaluationResultSegment((TypedElement) element);
							}	
							else {
								previous.setElement(element);
							}
							after = true;
						}
					}
					else {
						// In the single-valued case nothing is written when the top wrapper is an
						// EMPTY_RELATION.
						if (!unrelateEmptyElements(line, wrapper, problems)) {
							if (pd != null || wrapper == line.base) {
								if (createIntermediateElements(wrapper, false)) {
									// With a merge key, the cell's own value is set and the
									// cascade runs from the cell's path instead of the wrapper's.
									if (wrapper.mergeKey != null) {
										// make sure the element is always set here
										cell.cascade.setElement(value);
										wrapper = cell.cascade;
									}
									Evaluator.executeElementCascade(wrapper.segment, null, true, false, true, ctx);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				// Each column's failure is recorded with the line number and property path, and
				// the next column continues.
				problems.addError(new I18NMessage(I18NKeys.importErrorLine, line.getIndex()+1, pm.getPropertyPath()), e);
			}
		}
		// Children are processed after all of this line's columns, so they see the elements this
		// line created.
		for (LineWrapper child : line.getChildren()) {
			if (canceled) {
				return;			
			}
			applyToModel(child, problems, task);
		}
	}

	/**
	 * Climbs to the wrapper just below line.base, or to the topmost wrapper. For the chain cell to
	 * B to base, it stops at B. If that wrapper's merge key is EMPTY_RELATION, its element is
	 * unrelated from its parent's element and true is returned, even when there was no element to
	 * unrelate.
	 */
	private boolean unrelateEmptyElements(LineWrapper line, ImportElementWrapper wrapper, Message problems) {
		
		while (wrapper != null && wrapper.parent != null && wrapper.parent != line.base) {
			wrapper = wrapper.parent;
		}
		
		if (wrapper != null && "EMPTY_RELATION".equals(wrapper.mergeKey)) {
			if (wrapper.getElement() != null) {
				TypedElement first = wrapper.parent != null ? wrapper.parent.segment.getTypedElement() : null; 
				TypedElement second = wrapper.segment.getTypedElement();
				PropertyDefinition pd = wrapper.segment.getPd();
				
				try {
					PropertyHandler.unrelate(first, pd, second);
				} catch (EvaluationException e) {
					problems.addError(I18NKeys.cannotUnrelate, e);
				}
			}	
			return true;
		}

		return false;
	}	
	
	/**
	 * Creates missing elements along the parent chain of the given wrapper.
	 * Elements created earlier for the same merge key are reused.
	 *
	 * @param wrapper the wrapper to start at
	 * @param isBase whether the wrapper is the line's base
	 * @return false if an element stays empty or an existing element must not be related
	 * @throws EvaluationException
	 */
	private boolean createIntermediateElements(ImportElementWrapper wrapper, boolean isBase) throws EvaluationException {

		boolean stillEmpty = false;

		while (wrapper != null) {
			// Empty wrappers of base types are passed over without marking stillEmpty.
			if (wrapper.getElement() == null) {
				TypeDefinition td = wrapper.segment.getType();
				if (!td.isBaseType()) {
					if (!isBase && !wrapper.canCreateNewElements()) {
						stillEmpty = true;
					}
					else {
						TypedElement te = null;
						String key = wrapper.mergeKey;
						if ("EMPTY_RELATION".equals(key)) {
							stillEmpty =true;
						}
						else { 
							// Only non-null keys are stored, so a null key never matches.
							// Auto-assign candidates always get a fresh element that is not
							// cached.
							if (!wrapper.isAutoAssignCandidate() && newElementsCache.containsKey(key)) {
								te = newElementsCache.get(key);
								wrapper.setElement(te);
							}
							if (te == null) {
								te = getKernelManager().getTypeManager(td).newElement();
								if (key != null && !wrapper.isAutoAssignCandidate()) {
									newElementsCache.put(key, te);
								}
								wrapper.setNewElement(te);	
							}
						}
					}
				}
			}
			else if (wrapper.parent != null && wrapper.dontRelate) {
				// A filled wrapper marked dontRelate ends the walk at once, without looking at its
				// ancestors.
				return false;
			}
			wrapper = wrapper.parent;
		}
		return !stillEmpty;
	}

	/**
	 * Walks up from this line's base until it reaches the parent line's base. It therefore returns
	 * that parent base, or null if it is not an ancestor.
	 */
	private ImportElementWrapper getFirstChildOfParent(LineWrapper line) {
		
		ImportElementWrapper parentBase = line.getParent().base;
		ImportElementWrapper stepper = line.base;
		while (stepper != null && stepper != parentBase) {
			stepper = stepper.parent;
		}
		return stepper;
	}
}
