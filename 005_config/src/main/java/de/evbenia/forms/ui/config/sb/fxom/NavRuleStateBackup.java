package de.evbenia.forms.ui.config.sb.fxom;

import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;
import de.evbenia.forms.ui.config.sb.metadata.property.value.NavRulePropertyMetadata;
import de.evbenia.forms.ui.controls.IRuleBasedNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;

/**
 * EvbeniaForms specific class needed to circumvent limitations in the base 
 * classes of FXOM processing.
 * 
 * This class has two purposes
 * 1. to preserve editing states of the {@link RuledNodeFacade}s 
 * during reprocessing of the whole FXOMDocument, it uses a HashMap to preserve
 * these states, after the discard of the FXOM the RuledNodesFacades may 
 * be reassigned with it's state to support undos
 * 2. to generate these facades, the object is constructed with a FXOMDocument,
 * all corresponding facades will be obtained from the rule-based nodes, where 
 * they are currently attached or must be created
 * 
 * 
 * Explanation of the process:
 * In the SceneBuilders processing of FXomDocuments a new FXOM will be created
 * from the files and can be modified via some popup editors. 
 * If a edit operation was performed the FXOM will regenerated via a template 
 * that describes the storage format of the JavaFX elements. During this 
 * regeneration new objects for the EvbeniaForms nodes were generated as well.
 * 
 * Hence, to persist under edits as much State as possible, we try to (re-)
 * attach the {@link RuledNodeFacade} instances from the old nodes to the new 
 * ones, if the coresponding {@link FXOMObject} is associated with the
 * {@link IRuleBasedNode} and the hierarchy matches.
 * 
 */
public class NavRuleStateBackup {

	/**
	 * The FXOMDocument to strip down, or fill up.
	 */
	private FXOMDocument fxomDocument;
	
	/**
	 * The backup of the RuledNodeFacades uses this hashmap to store the 
	 * last state of the used facades.
	 */
	private final Map<FXOMObject, RuledNodeFacade> ruleFacadesMap
		= new HashMap<FXOMObject, RuledNodeFacade>();
	
	/**
	 * Takes a FXOMDocument as input and builds the backup. 
	 * TheRuledNodeFacades will be collected during an iteration over the 
	 * sceneGraph, and stored with the coresponding FXOMInstances into 
	 *  a hashmap.
	 * 
	 * @param fxomDocument - the FXOMDocument.
	 */
	public NavRuleStateBackup(final FXOMDocument fxomDocument) {
		assert fxomDocument != null;
		
		this.fxomDocument = fxomDocument;
		
		List<FXOMObject> candidates = new ArrayList<FXOMObject>();
		// With no root, the map stays empty and restore has nothing to reuse.
		if (this.fxomDocument.getFxomRoot() != null) {
			candidates.add(this.fxomDocument.getFxomRoot());
		}

		while (!candidates.isEmpty()) {
			// Taking from the front makes this a breadth-first walk, but each remove(0) on an
			// ArrayList shifts the remaining elements.
			FXOMObject candidate = candidates.remove(0);
			Object sgObject = candidate.getSceneGraphObject();
			if (sgObject instanceof IRuleBasedNode) {
				Node node = (Node) sgObject;
				RuledNodeFacade facade = (RuledNodeFacade)
						node.getProperties().get(RuledNodeFacade.class);
				if (facade != null) {
					// Facades are keyed by the FXOM object. restore can reuse one only when it is
					// looked up with a key that matches this one.
					ruleFacadesMap.put(candidate, facade);
				}
			}

			candidates.addAll(candidate.getChildObjects());
		}		
	}
	

	
	/**
	 * This method will try to restore the rule-based facades of the sceneGraph.
	 * <p>
	 * First unprocessed save strings of the NavRules will be converted into 
	 * {@link RuledNodeFacade}. <br>
	 * During the following parent calculations we check the current relevant
	 * facade. If there is none, or there is one but with another parent, we build a
	 * new hierarchy.
	 */
	public void restore() {
		
		List<FXOMObject> candidates = new ArrayList<FXOMObject>();
		
		if (fxomDocument.getFxomRoot() != null) {
			candidates.add(fxomDocument.getFxomRoot());
		}
		while (!candidates.isEmpty()) {
			// Pure iterative breadth first walk
			FXOMObject candidate = candidates.remove(0);
			Object sgObject = candidate.getSceneGraphObject();
			// Facades are only restored for FXOMInstance objects. Other object kinds are walked
			// but left alone.
			if (candidate instanceof FXOMInstance 
					&& sgObject instanceof IRuleBasedNode) {
				Node node = (Node) sgObject;

				FXOMInstance fxomInstance = (FXOMInstance) candidate;
				//Try to get the old facade and a potential parent Facade
				RuledNodeFacade facade = ruleFacadesMap.get(fxomInstance);
				// Because the walk is breadth-first, ancestors have already been handled. The
				// parent facade found here is therefore the one restored or created in this pass.
				RuledNodeFacade pFacade = getParentFacade(fxomInstance);

				// The parent is final and the bindings are fixed in the constructor. A saved
				// facade is therefore reused only if its parent is the very same instance.
				if (facade != null && facade.parent != pFacade) {

					if (facade.parent != null && pFacade != null) {
						// This is only logged when both parents exist. A change to or from a
						// missing parent is dropped silently.
						System.out.println("facade has an invalid parent."
							+ " fromFacade: " + facade.parent + ":" 
							+ facade.parent.hashCode() + " pFacade: "
							+ pFacade + ":" + pFacade.hashCode());
					}
					facade = null; //free it;
				}
				
				if (facade == null) {
					//create it, either the first time, or again as long as
					//the hierarchy does not match
					facade = new RuledNodeFacade(pFacade);					
					
					FXOMPropertyT fxomProperty = (FXOMPropertyT) 
						fxomInstance.getProperties().get(NavRulePropertyMetadata.NAME);
					
					//create an empty rule property if there is none yet
					if (fxomProperty == null) {
						// An empty rule property is inserted at index 0, so the facade always has
						// a stored text to start from.
						fxomProperty = new FXOMPropertyT(fxomInstance.getFxomDocument(), NavRulePropertyMetadata.NAME, "");
						fxomProperty.addToParentInstance(0, fxomInstance);
					}
					
					String rule = fxomProperty.getValue();
					facade.setText(rule);
					
				} else {
					FXOMPropertyT fxomProperty = (FXOMPropertyT) 
							fxomInstance.getProperties().get(
									NavRulePropertyMetadata.NAME);
					// A reused facade came from a node that had a rule property, so its property
					// is assumed to still be present here.
					String rule = fxomProperty.getValue();
					// When the texts differ, the facade's state wins and overwrites the stored
					// rule with its save text.
					if (!rule.equals(facade.getTextAsIs())) {
						fxomProperty.setValue(facade.getTextForSave());
					}
				}
				
				// Other editors look the facade up under this key.
				node.getProperties().put(RuledNodeFacade.class, facade);
				((IRuleBasedNode) sgObject).initializeRuleNode(facade); 		
			}

			// Processes children
			candidates.addAll(candidate.getChildObjects());
		}
	}
	
	/**
	 * @param fxomInstance - the given FXOMInstance
	 * 
	 * @return the facade of the nearest rule-based ancestor, or null if there
	 * is none
	 */
	private RuledNodeFacade getParentFacade(final FXOMInstance fxomInstance) {
		// The search stops at the nearest rule-based ancestor, even if that node has no facade. In
		// that case null is returned.
		FXOMObject parent = fxomInstance.getParentObject();
		while (parent != null) {
			Object o = parent.getSceneGraphObject();
			
			if (o instanceof IRuleBasedNode) {
				return (RuledNodeFacade)
						((Node) o).getProperties().get(RuledNodeFacade.class);
			}
			parent = parent.getParentObject();
		}
		
		return null;
	}
}
