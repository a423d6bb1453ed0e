/*
 * Holds the editor state of a relation between two type facades, end1 and end2, using per-side
 * arrays. Index 0 belongs to pd1, the definition owned by end1, and index 1 to pd2, owned by end2.
 * Most methods with a reverse flag use index 1 when it is true, but getName and getFullName use
 * the end1 side instead. initialize fills the state from one stored definition and its reverse,
 * and initializeNewPrntChld sets up a new parent/children relation of a type with itself. The
 * relation counts as deleted while either end type is deleted.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.ui.I18NKeys;

public class RelationFacade extends ManagedElement {

	/**
	 * Cardinality codes; TO_NONE marks a side with no definition.
	 */
	public static final int TO_NONE = 0;
	public static final int TO_ONE = 1;
	public static final int TO_MANY = 2;
	
	public final MMEditorController controller;
		
	public TypeFacade end1;
	public TypeFacade end2;
	
	public int[] cardinality = new int[]{TO_ONE,TO_ONE};
	public boolean[] copy = new boolean[2];
	public int[] history;
	
	public String name1 = "";
	public String name2 = "";
	
	public String desc = "";
	
	public String resp = "";
	
	public PropertyDefinition pd1;
	public PropertyDefinition pd2;
	
	/**
	 * Set by refreshProtectionState when either definition's protector forbids reading.
	 */
	private boolean dontShow;

	public RelationFacade(MMEditorController controller) {
		super();
		this.controller = controller;
		int hist  = ModelHistoryManager.captureHistory ? 1 : 0;
		history = new int[]{hist,hist};
	}
	
	public void setTypes(TypeFacade type1, TypeFacade type2) {
		end1 = type1; end2 = type2;
		// Both listeners run at once, so end2's state is applied last. Afterwards, the relation
		// counts as deleted while either end is deleted.
		BindUtils.addAndRunListener(end1.deletedProp(), o -> setDeleted(end1.isDeleted() || end2.isDeleted()) );
		BindUtils.addAndRunListener(end2.deletedProp(), o -> setDeleted(end1.isDeleted() || end2.isDeleted()) );
	}
	
	public boolean initialize(PropertyDefinition pd) {
		// If end2 is already the owner of pd, pd is this relation's reverse side. Otherwise both
		// ends come from pd's owner and target type, which also registers the deletion listeners.
		// Returns false without filling names when either end is hidden.
		if ( end2 != null && end2.td == pd.getOwner() ) {
			if ( end1.dontShow || end2.dontShow ) return false;
			pd2 = pd;
			pd1 = pd.reverse;
		} else {
			setTypes(controller.getTypeFacade(pd.getOwner()),controller.getTypeFacade(pd.getType()));
			if ( end1.dontShow || end2.dontShow ) return false;
			pd1 = pd;
			pd2 = pd.reverse;
		}
		// A missing side gets the three-space placeholder name, TO_NONE cardinality, no copy and
		// the default history setting.
		name1 = pd1 != null ? pd1.getName() : "   "; 
		cardinality[0] = pd1 == null ? TO_NONE : (pd1.isToMany() ? TO_MANY: TO_ONE);
		copy[0] = pd1 != null ?  pd1.copy : false;
		history[0] = pd1 != null ? pd1.history : (ModelHistoryManager.captureHistory ? 1 : 0); 
		name2 = pd2 != null ? pd2.getName() : "   "; 
		cardinality[1] = pd2 == null ? TO_NONE : (pd2.isToMany() ? TO_MANY: TO_ONE);
		copy[1] = pd2 != null ?  pd2.copy : false;
		history[1] = pd2 != null ? pd2.history : (ModelHistoryManager.captureHistory ? 1 : 0); 
		// Description and responsible come from pd1; pd2 is used only where they are still empty.
		if ( pd1 != null && pd1.info != null ) desc = pd1.info;
		if ( pd1 != null && pd1.responsible != null ) resp = pd1.responsible;
		if ( desc.isEmpty() && pd2 != null && pd2.info != null ) desc = pd2.info;
		if ( resp.isEmpty() && pd2 != null && pd2.responsible != null  ) resp = pd2.responsible;
		return true;
	}	
	
	/**
	 * Both ends are the same type; the children side is to-many and the parent side takes the
	 * type's prntChld value as its cardinality.
	 */
	public void initializeNewPrntChld(TypeFacade type) {
		end1 = type; end2 = type;
		name2 = "children";
		cardinality[1] = TO_MANY;
		name1 = "parent";
		cardinality[0] = type.prntChld;
	}

	public void reverse() {
		// Ends, definitions, names, cardinalities, copy and history flags all swap.
		TypeFacade etemp = end1;
		end1 = end2; end2 = etemp;
		PropertyDefinition ptemp = pd1;
		pd1 = pd2; pd2 = ptemp;
		String ntemp = name1;
		name1 = name2; name2 = ntemp;
		int sTemp = cardinality[1];
		cardinality[1] = cardinality[0]; cardinality[0] = sTemp;
		boolean cTemp = copy[1];
		copy[1] = copy[0]; copy[0] = cTemp;
		int hTemp = history[1];
		history[1] = history[0]; history[0] = hTemp;
	}
	
	public void refreshProtectionState() {
		dontShow = pd1 != null && pd1.getProtector() != null && !pd1.getProtector().isReadEnabled() 
				|| pd2 != null && pd2.getProtector() != null && !pd2.getProtector().isReadEnabled();
	}
	
	/*
	 * OPERATIONS
	 */
	
	public boolean isEditEnabled() {
		return controller.isEditEnabled();
	}
	
	public boolean isProtected() { return dontShow; }

	public int getCardinality(boolean reverse){
		return reverse ? cardinality[1] : cardinality[0];
	}
	
	public void setCardinality(boolean reverse, int cardinality) {
		int index = reverse ? 1 : 0;
		int old = this.cardinality[index];
		// Dropping a side to TO_NONE sets the placeholder name, and leaving TO_NONE clears the
		// name so setName derives a default. For example, the reverse side going to TO_MANY with
		// end1 named Order gets name2 order, as adjusted by the controller. The name is set before
		// the cardinality changes.
		if (old != cardinality) {
			if (cardinality == TO_NONE) setName("   ",reverse);
			if (old == TO_NONE) setName("",reverse);
			this.cardinality[reverse ? 1 : 0] = cardinality;
		}
	}

	public String getName(boolean reverse) {
		// A side whose cardinality is TO_NONE reads as empty.
		return reverse ? (cardinality[0]>TO_NONE ? name1 : "" ) : (cardinality[1]>TO_NONE ? name2 : "");
	}
	
	public String getFullName(boolean reverse){
		return reverse ? end1.getName() + "." + name1 : end2.getName() + "." + name2;
	}
	
	public void setName(String text, boolean reverse) {
		String oldName;
		// Empty or null text defaults to the decapitalized name of the type at the other end. The
		// controller then adjusts the name for the owning end, and the field changes only if the
		// result differs.
		if (text==null || "".equals(text) ) {
			text = StringUtil.decapitalize(reverse ? end1.getName() : end2.getName());
		}
		String name = controller.adaptRelationName(text, this, reverse ? end2 : end1);
		oldName = reverse ? name2 : name1;
		if (!name.equals(oldName)) {
			if (reverse) name2 = name;
			else name1 = name; 
		}
	}

	public String getTypeName(boolean reverse) {
		return reverse ? end2.getName() : end1.getName();
	}
	
	/**
	 * A side counts as dependent when its owner type is the host type of the other end.
	 */
	public boolean isDependent(boolean reverse) {
		TypeFacade owner = reverse ? end2 : end1;
		TypeFacade other = reverse ? end1 : end2;
		return owner.td.equals(other.hostType.get());		
	}
	
	public boolean isCopy(boolean reverse){
		return canCopy(reverse) &&  ( reverse ? copy[1] : copy[0] );
	}
	
	/**
	 * Copying is offered when the opposite side is dependent, absent or to-many; isCopy also
	 * requires the stored flag.
	 */
	public boolean canCopy(boolean reverse) {
		int s = getCardinality(!reverse);
		return isDependent(!reverse) || s==TO_NONE || s==TO_MANY; 
	}
	
	public void setCopy(boolean copy, boolean reverse) { }
	
	public int getHistory(boolean reverse) {
		return reverse ? history[1] : history[0];
	}
	
	public void saveHistory(int hist, boolean reverse) { }
	
	/**
	 * Values other than 0 and 1 map to last, while the property facade maps them to no.
	 */
	public II18nMsg getHistKey(boolean reverse) {
		switch ( getHistory(reverse) ) {
		case 0 : return I18NKeys.columnHistoryNo;
		case 1 : return I18NKeys.columnHistoryYes;
		default : return I18NKeys.columnHistoryLast;
		}
	}
	
	@Override
	public String toString() {
		// The message takes name1 first, then name2.
		return I18NMessages.getMessage(new I18NMessage(de.evbenia.model.I18NKeys.relation,name1,name2));
	}
}
