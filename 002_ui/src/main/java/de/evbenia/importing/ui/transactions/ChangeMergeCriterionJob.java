package de.evbenia.importing.ui.transactions;

import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.control.ImportController;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javafx.beans.value.ObservableValue;
import javafx.collections.SetChangeListener;

/**
 * This {@code Transaction} handles manual changes to the merge-property of
 * a PropertyMappingFacade. If the mapping has no MergeCriterion yet, one is
 * fetched or created; if it has exactly one, the mapping is removed from it.
 * Furthermore it binds the toggled state of the job context to whether the
 * merge criteria of the mapping are active.
 */
public class ChangeMergeCriterionJob extends Transaction {

	/**
	 * Weak references let contexts that are no longer used be collected. Stale entries are pruned
	 * each time a context is initialized.
	 */
	private static Set<WeakReference<JobContext>> connected = new HashSet<>();
	/** Reference to the only allowed CommandType */
	public static final CommandType COMMAND = new CommandType(ChangeMergeCriterionJob.class) {
		@Override
		public void initializeContext(JobContext ctx) {
			super.initializeContext(ctx);
			Object obj = PropertyUtil.findPropertyValue(ctx.anchor, PropertyMappingFacade.class);
			if (obj instanceof PropertyMappingFacade) {
				PropertyMappingFacade fac = (PropertyMappingFacade) obj;
				
				// drop collected contexts and unbind earlier contexts of the same facade
				Iterator<WeakReference<JobContext>> it = connected.iterator();
				while(it.hasNext()) {
					WeakReference<JobContext> current = it.next();
					JobContext candidate = current.get();
					
					if (candidate == null) {
						it.remove();
					} else if (candidate.getPrimaryElement() == fac) {
						// Only the newest context of a facade stays bound, so older contexts of
						// the same facade are unbound before the new binding is made.
						candidate.toggled.unbind();
					}
				}
				
				// create a dynamic map, which is updated if any change happens
				MappingBooleanBinding isMerge = new MappingBooleanBinding(fac, "isMerge", false);
				
				// remember the context and track the current merge criteria
				connected.add(new WeakReference<JobContext>(ctx));
				// The binding starts from the criteria present now. The listener below keeps it in
				// step with later additions and removals.
				for(MergeCriterion mc : fac.pm.mergeCriteria) {
					isMerge.put(mc, mc.deletedProp().not());
				}
				fac.pm.mergeCriteria.addListener((SetChangeListener.Change<? extends MergeCriterion> e) -> {
					MergeCriterion item;
					// Both halves of a set change are checked, so removals and additions each
					// update the binding.
					if ((item = e.getElementRemoved()) != null) {
						isMerge.remove(item);
					}
					if ((item = e.getElementAdded()) != null) {
						isMerge.put(item, item.deletedProp().not());
					}
				});
				
				// set the binding as toggled
				ctx.toggled.bind((ObservableValue) isMerge);
			}
		}
	};
	
	private MergeCriterion mc;
	private PropertyMapping pm;
	private ImportController controller;
	private boolean added;
	
	/**
	 * Create a new instance of this {@code Transaction}, which is not executed in the calling thread.
	 */
	public ChangeMergeCriterionJob() {
		sameThread = false;
	}
	
	@Override
	public void execute(JobContext ctx) {
		Object obj = PropertyUtil.findPropertyValue(ctx.anchor, PropertyMappingFacade.class);
		if (obj instanceof PropertyMappingFacade) {
			PropertyMappingFacade facade = (PropertyMappingFacade) obj;
			controller = facade.getController();
			// Once the data is processed, the merge setting is left as it is and nothing is
			// recorded.
			if (controller.isDataProcessed()) return;
			
			pm = facade.pm;
			Set<MergeCriterion> mergeCriteria = pm.mergeCriteria;
			// With no criterion, the mapping joins a fetched or created one. The added flag
			// records this direction so that undo and redo can mirror it.
			if (mergeCriteria.isEmpty()) {
				mc = controller.getOrCreateMergeCriterion(facade.pm);
				if (mc == null) return;
				added = true;
			} else {
				Iterator<MergeCriterion> it = mergeCriteria.iterator();
				
				// Only a mapping with exactly one criterion is detached from it.
				if (it.hasNext() && mergeCriteria.size() == 1) {
					controller.cancelRefresh();
					
					mc = it.next();
					
					// When remove reports false, the criterion is marked deleted instead. Undo
					// re-adds the mapping and clears the flag in either case.
					if (!mc.remove(facade.pm)) {
						mc.setDeleted(true);
					}
				} else {
					return;
				}
			}
			controller.addAndCommitTransaction(this);
			controller.refreshMappingAssignment(true);
		}
	}

	@Override
	public II18nMsg getMsg() {
		return I18NKeys.changeMergeCriterion;
	}
	
	@Override
	public void undo() {
		// Undo applies the opposite step of execute and redo the same step, as chosen by the added
		// flag.
		if (added) {
			if (!mc.remove(pm)) {
				mc.setDeleted(true);
			}
		} else {
			mc.addPropertyMapping(pm);
			mc.setDeleted(false);
		}
		controller.refreshMappingAssignment(false);
	}
	
	@Override
	public void redo() {
		if (added) {
			mc.addPropertyMapping(pm);
			mc.setDeleted(false);
		} else {
			if (!mc.remove(pm)) {
				mc.setDeleted(true);
			}
		}
		controller.refreshMappingAssignment(false);
	}
}
