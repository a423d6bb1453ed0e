package de.evbenia.importing.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps information about rows corresponding to root elements. 
 */
public class LineWrapper {
	
	/**
	 * Parent line in case of compound rows
	 */
	private final LineWrapper parent;
	/**
	 * Child lines in case of compound rows
	 */
	private TransactionalList<LineWrapper> children = new TransactionalList<>();
	
	/**
	 * Row index
	 */
	private final int index;
	
	/**
	 * Cell wrappers by column
	 */
	private Map<ColumnMapping, CellWrapper> cells = new HashMap<>();
	
	/**
	 * Valid merge candidates
	 */
	public MapOfLists<MergeCriterion, IElement> valid = new MapOfLists<>();
	/**
	 * Valid candidates before filtering
	 */
	public MapOfLists<MergeCriterion, IElement> validRaw = new MapOfLists<>();
	/**
	 * Merge candidates not yet assigned
	 */
	public List<MergeCriterion> unassigned = new ArrayList<>();
	
	/**
	 * Skip import?
	 */
	public boolean deleted;
	/**
	 * Deletion state at creation
	 */
	public final boolean wasDeleted;
	/**
	 * Flags error in mapping
	 */
	public boolean suspect;
	/**
	 * Skip due to merging strategy?  
	 */
	public boolean ignored;
	/**
	 * Type filter does not match
	 */
	public boolean typeFilterDoesNotMatch;
	/**
	 * Corresponding existing in case of merge
	 */
	public transient LineWrapper related;
	
	/**
	 * Base type. Doesn't have to be equal to base type mapping because of inheritance/interfaces
	 */
	private TypeDefinition td;
	/**
	 * Segment to search children in parent
	 */
	public NavigationSegment childPath;
	/**
	 * Wrapper for entity to import
	 */
	public ImportElementWrapper base;
	/**
	 * Original entity if modified during import
	 */
	public LineWrapper orig;
	
	/**
	 * Imported fields for synonym matching
	 */
	public ImportedFields fields;
	
	public LineWrapper(LineWrapper parent, TypeDefinition td, int index) {
		this(parent, td, false, index);
	}
	
	/**
	 * Index -1 marks a line that is not tied to a row position.
	 */
	public LineWrapper(LineWrapper parent, TypeDefinition td, boolean deleted) {
		this(parent, td, deleted, -1);
	}
	
	/**
	 * wasDeleted keeps the deletion state given here, while deleted may change later.
	 */
	private LineWrapper(LineWrapper parent, TypeDefinition td, boolean deleted, int index) {
		this.parent = parent;
		this.td = td;
		this.index = index;
		
		// A line registers itself with its parent when constructed, so construction order fixes
		// the sibling order that getPredecessor relies on.
		if (parent!=null) parent.children.add(this);
		this.deleted = deleted;
		wasDeleted = deleted;
	}
	
	public LineWrapper getParent() {
		return parent;
	}

	/**
	 * Finds element for matching of synonym
	 * @return predecessor wrapper or <code>null</code> if does not exist
	 */
	public ImportElementWrapper getPredecessor() {
		
		if (parent!=null) {
			
			List<LineWrapper> list = parent.children;
			int pos = list.indexOf(this);
			// Walks backwards from this line's position among its siblings and returns the nearest
			// one that is not deleted, ignored or suspect. The first child, a line missing from
			// the list (indexOf gives -1) and a top-level line all yield null.
			while (pos>0) {
				LineWrapper preceding = list.get(pos-1);
				if (!preceding.deleted && !preceding.ignored && !preceding.suspect)
					return preceding.base;
				pos--;
			}
			return null;
		}
		return null;
	}

	public TransactionalList<LineWrapper> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}
	
	public void removeChild(LineWrapper child) {
		children.remove(child);
	}

	public int getIndex() {
		return index;
	}
	
	public TypeDefinition getType() {
		return td;
	}
	
	public void setType(TypeDefinition td) {
		this.td = td;
	}
	
	/**
	 * Checks whether new element has already been created
	 * @return <code>true</code> if <code>base.element</code> is not <code>null</code>
	 */
	public boolean hasElement() {
		
		if (base!=null && base.hasElement()) return true;
		return false;
	}
	
	/**
	 * Checks if changes that have been recorded during manual import
	 * @param ctx Context for evaluation
	 * @return whether changes occurred
	 */
	public boolean isChanged(EvaluationContext ctx) {
		
		// A line with a base that has a merge criterion but no created element yet always counts
		// as changed. In every other case the cells decide.
		if (hasElement() || base==null || base.mergeCriterion==null) {		
			for (CellWrapper cell : getAllCellWrappers()) {	
				// Check-only cells count only for relation differences, never for text edits.
				if (cell.hasNoOrOtherRelation(ctx) || (!cell.isCheckOnly() && cell.isTextChanged(ctx)))
					return true;
			}
			
			return false;
		}
		return true;
	}
	
	/**
	 * Retrieves element evaluated for cell when creating
	 * @return may be <code>null</code>
	 */
	public TypedElement getActualBaseElement() {
		
		return base!=null? base.segment.getTypedElement() : null;
	}
	
	public void resetExistingChecked() {
		
		if (base==null) return;
		
		base.existingChecked = false;
		// Each cell's wrapper chain is cleared upwards through its parents. The walk stops at
		// base, which was already cleared above, or at the top of the chain.
		for (CellWrapper cell : getAllCellWrappers()) {
			ImportElementWrapper stepper = cell.getElementWrapper();
			if (stepper!=null)
				do {
					stepper.existingChecked = false;
					stepper = stepper.parent;
				} while (stepper!=null && stepper!=base);
		}
		
		// The reset recurses into every child line of a compound row.
		for (LineWrapper child : children) {
			child.resetExistingChecked();
		}
	}

	/**
	 * Retrieves cell wrapper for given column mapping
	 * @param mapping Column mapping
	 * @return may be <code>null</code>
	 */
	public CellWrapper getCell(ColumnMapping mapping) {
		
		return cells.get(mapping);
	}
	
	/**
	 * Retrieves cell wrappers of all columns
	 * @return may be empty
	 */
	public Collection<CellWrapper> getAllCellWrappers() {
		// This is the map's live value view, so adding cells while iterating it raises
		// ConcurrentModificationException.
		return cells.values();
	}

	public void addCell(ColumnMapping mapping, CellWrapper cell) {
		cells.put(mapping, cell);
	}

	/**
	 * Retrieves current/checked element
	 * @param cm Column mapping
	 * @return may be <code>null</code>
	 */
	public IElement getCurrentConverted(ColumnMapping cm) {
		
		CellWrapper cell = getCell(cm);
		return cell!=null? cell.getCurrentConverted() : null;
	}
	
	/**
	 * Performs reset for given column
	 * @param mapping Column mapping
	 */
	public void resetToImportedValue(ColumnMapping mapping) {
		
		CellWrapper cell = getCell(mapping);
		if (cell!=null) cell.resetToImportedValue();
	}
	
	/**
	 * Checks whether there have been valid elements identified for given element wrapper
	 * @param wrapper Wrapper of base or child
	 * @return whether there are any valid elements
	 */
	public boolean hasValids(ImportElementWrapper wrapper) {
		
		return valid.containsKey(wrapper.mergeCriterion);
	}
	
	/**
	 * Performs merge candidate search for wrapper without evaluated or concrete
	 * @param wrapper Wrapper that may need a concrete element
	 * @param ctx Context for evaluation
	 * @return unassigned valid candidates for given wrapper, may be empty
	 */
	public List<IElement> getValidCandidates(ImportElementWrapper wrapper, EvaluationContext ctx) {
		
		List<IElement> result = new ArrayList<>();
		// A wrapper that already holds an element gets an empty list. Candidates already in the
		// wrapper's existing elements are excluded, and a null existing list excludes nothing.
		if (wrapper!=null) if (!wrapper.hasElement()) {
			List<IElement> va = getValids(wrapper);
			List<TypedElement> ex = wrapper.getExisting(ctx);
			
			for (IElement te : va) {
				if (ex==null || !ex.contains(te))
					result.add(te);
			}
		}
		return result;
	}
	
	/**
	 * Identifies assigned merge candidates for given element wrapper if not marked as unassigned
	 * @param wrapper Wrapper that may need a concrete element
	 * @return list of candidates, may be empty
	 */
	public List<IElement> getValidsIfNotUnassigned(ImportElementWrapper wrapper) {
		
		// The result is empty when the type filter does not match or when the wrapper's criterion
		// is marked unassigned.
		if (wrapper!=null && !typeFilterDoesNotMatch) return unassigned.contains(wrapper.mergeCriterion)? Collections.emptyList() : getValids(wrapper);
		return Collections.emptyList();		
	}
	
	/**
	 * Identifies potential merge candidates for given element wrapper
	 * @param wrapper Wrapper that may need a concrete element
	 * @return list of candidates, may be empty
	 */
	public List<IElement> getValids(ImportElementWrapper wrapper) {
		
		return valid.getElements(wrapper!=null? wrapper.mergeCriterion : null);
	}
	
	/**
	 * Retrieves raw list of candidates. 
	 * @return empty list in case of none
	 */
	public List<IElement> getRawCandidates() {
		
		MergeCriterion mm = base!=null? base.mergeCriterion : null;
		// The result is empty when there is no base, no criterion, or the criterion is unassigned.
		return mm!=null && !unassigned.contains(mm)? validRaw.getElements(mm) : Collections.emptyList();
	}
	
	/**
	 * Checks if current element of given wrapper is still valid for merge
	 * @param wrapper Wrapper that may need a concrete element
	 * @param ctx Context for evaluation
	 * @return whether element is still in list of valid candidates
	 */
	@SuppressWarnings("unchecked")
	public boolean checkStillValid(ImportElementWrapper wrapper, EvaluationContext ctx) {
		
		// The element stays valid if it is in the valid list, survives the operand's own filter,
		// or survives a filter function in the next segment, checked in that order.
		Object element = wrapper.getElement();
		if (element!=null) {
			List<IElement> va = getValids(wrapper);
			if (va!=null && va.contains(element)) return true;
			
			if (wrapper.getOperand().hasFilter()) {
				try {
					List<IElement> list = new ArrayList<>();
					// The existing elements are copied into a List<IElement> because the filter
					// evaluates that element type.
					list.addAll(wrapper.getExisting(ctx));
					List<IElement> result = wrapper.getOperand().getFilter().evaluate(list, ctx);
					if (result.contains(element)) return true;
				} catch (EvaluationException e) {}
			}
			if (wrapper.getOperand().getNextSegment() instanceof IFilterFunction) {
				try {
					List<IElement> list = new ArrayList<>();
					list.addAll(wrapper.getExisting(ctx));
					List<IElement> result = ((IFilterFunction)wrapper.getOperand().getNextSegment()).evaluate(list, ctx);
					if (result.contains(element)) return true;
				} catch (EvaluationException e) {
					return false;
				}
			}
		}
		return false;
	}
}
