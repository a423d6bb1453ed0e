package de.evbenia.model.evaluation.process;

import de.evbenia.core.actions.ActionDistributor;
import de.evbenia.core.actions.IActionHandler;
import de.evbenia.core.commands.TransactionsCollector;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.actions.DeleteElementsAction;
import de.evbenia.model.evaluation.actions.EvaluateListAction;
import de.evbenia.model.evaluation.actions.NewElementAction;
import de.evbenia.model.evaluation.actions.SetValueAction;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

/**
 * Creates elements and sets values along rule paths. Each call is one transaction on the
 * history manager, so it can be undone as a whole. Registers the evaluation actions.
 */
public class ElementEditingManager implements IApplicationComponent {

	private Environment env;

	@Override
	public String getId() {
		return "ElementEditor";
	}

	@Override
	public double getPriorityLevel() {
		return 5.0;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;
		ActionDistributor distributor = ActionDistributor.getDefault();
		for (IActionHandler action : new IActionHandler[] { new EvaluateListAction(), new NewElementAction(),
				new SetValueAction(), new DeleteElementsAction() })
			distributor.addAction(IActionHandler.class, action.getAction().id, action);
	}

	@Override
	public void start() {
		// nothing needed here
	}

	@Override
	public void dispose() {
		env = null;
	}

	private interface Edit {
		void run() throws EvaluationException, InvalidArgumentException;
	}

	/**
	 * Runs the edit in a transaction of the history manager; a failed edit is rolled back.
	 */
	private void inTransaction(Edit edit) throws EvaluationException {
		Object history = env != null ? env.getComponent("HistoryManager") : null;
		UndoManager mgr = history instanceof UndoManager ? (UndoManager) history : null;
		TransactionsCollector collector = new TransactionsCollector();
		if (mgr != null)
			mgr.addTransaction(collector);
		try {
			edit.run();
		} catch (InvalidArgumentException e) {
			if (mgr != null)
				mgr.rollbackCurrentTransaction();
			throw new EvaluationException(EvaluationMessage.WrongPath);
		} catch (EvaluationException | RuntimeException e) {
			if (mgr != null)
				mgr.rollbackCurrentTransaction();
			throw e;
		}
		if (mgr != null) {
			if (collector.hasOperations())
				mgr.commitTransaction();
			else
				mgr.rollbackCurrentTransaction();
		}
	}

	/**
	 * Creates a new element at the end of the path, below the parent segment: for a path ending
	 * in a property the element owning the property, which then gets the value. Missing elements
	 * on the way are created too.
	 * 
	 * @param ref
	 *            for to-many relations: the element the new one is put behind
	 * @return the segment of the new element
	 */
	public Object newElement(EvaluationResultSegment parent, IOperand path, IElement ref, Object value,
			EvaluationContext ctx) throws EvaluationException {
		EvaluationResultSegment leaf = Evaluator.extendElementCascade(parent, path, ctx);
		TypeDefinition leafType = leaf != null ? leaf.getType() : null;
		EvaluationResultSegment target = leafType != null && leafType.isBaseType() ? leaf.getParent() : leaf;
		if (target == null || target == parent || target.getType() == null || target.getType().isBaseType())
			throw new EvaluationException(EvaluationMessage.CannotEdit);
		inTransaction(() -> {
			target.setElement(ctx.validationCtx.getTypeManager(target.getType()).newElement());
			target.hasNewValue = true;
			if (leaf != target && value != null)
				leaf.setElement(value instanceof IElement ? (IElement) value : leaf.getPd().adaptValue(value));
			Evaluator.executeElementCascade(leaf, EvaluationResultSegment.segmentOf(ref), true, false, true, ctx);
		});
		return target;
	}

	/**
	 * Sets the value at the end of the path below the segment; missing elements on the way are
	 * created. A relation gets the element as its only one, null clears the value or relation.
	 */
	public void setElementValue(EvaluationResultSegment segment, IOperand path, Object value, EvaluationContext ctx)
			throws EvaluationException {
		EvaluationResultSegment leaf = Evaluator.extendElementCascade(segment, path, ctx);
		PropertyDefinition pd = leaf != null ? leaf.getPd() : null;
		if (pd == null || leaf == segment)
			throw new EvaluationException(EvaluationMessage.CannotEdit);
		inTransaction(() -> {
			if (value == null) {
				Evaluator.executeElementCascade(leaf.getParent(), null, true, false, true, ctx);
				TypedElement owner = leaf.getParent().getTypedElement();
				if (owner != null)
					PropertyHandler.setFieldEntry(owner, pd, null);
			} else {
				leaf.setElement(value instanceof IElement ? (IElement) value : pd.adaptValue(value));
				Evaluator.executeElementCascade(leaf, null, true, true, true, ctx);
			}
		});
	}
}
