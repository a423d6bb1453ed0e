package de.evbenia.forms.ui.config.sb.editor.panel.inspector.popupeditors;

import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;
import de.evbenia.forms.ui.config.sb.editor.panel.inspector.editors.PropertyEditor;
import de.evbenia.forms.ui.config.sb.fxom.FXOMInstance;
import de.evbenia.forms.ui.config.sb.metadata.property.ValuePropertyMetadata;
import de.evbenia.forms.ui.controls.IRuleBasedNode;
import de.evbenia.model.ui.rule.view.NavRuleField;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;

/**
 * A NavRulePropertyEditor
 * 
 * Gluecode the form configuration core with Scenebuilders property inspector.
 * 
 */
public class NavRulePropertyEditor extends PropertyEditor {

	/**
	 * The cell with the navrule specific editor related to the NavRuleField.
	 */
	private NavRuleField<RuledNodeFacade> navRuleField;
	
	/**
	 * The RuledNodeFacades list of the selected elements.
	 */
	private List<RuledNodeFacade> facades;
	
	/**
	 * The facade of the first selected element, edited by the NavRuleField.
	 */
	private RuledNodeFacade facade;
	
	/**
	 * Constructor
	 * @param propMeta - the relevant property meta of this atomic editor.
	 */
	public NavRulePropertyEditor(final ValuePropertyMetadata propMeta) {
		super(propMeta);
		initialize();
	}
	
	/**
	 * Initialization. The NavRuleField will be created.
	 */
	private void initialize() {
		navRuleField = new NavRuleField<RuledNodeFacade>(false);
	}
	
	
	@Override
	public String getValue() {
		return navRuleField.getText();
	}

	/**
	 * If the user updates the rule, the new text is passed on as value.
	 */
	private IChangeListener listener = (old, current) -> {
		userUpdateValueProperty(current);
	};
	
	/**
	 * Register listener for the facade. At the moment only discrete value 
	 * updates are allowed / generated
	 * @param val - the user value
	 * @param selectedInstances - the selected FXOMInstances
	 */
	public void setValue(final Object val,
			final Set<FXOMInstance> selectedInstances) {
		
		// The list is rebuilt on every call, so facades from an earlier selection are dropped.
		facades = new LinkedList<RuledNodeFacade>();
		if (facade != null) {
			facade.getRuleManager().removeListener(listener);
		}

		for (FXOMInstance inst : selectedInstances) {
			Object o = inst.getSceneGraphObject();
			// A selected node only counts if it is an IRuleBasedNode with a facade stored under
			// the RuledNodeFacade class key. Other nodes are skipped.
			if (o instanceof IRuleBasedNode) {
				RuledNodeFacade facade = (RuledNodeFacade) 
						((Node) o).getProperties().get(RuledNodeFacade.class);
				if (facade != null) {
					facades.add(facade);
				}
			}
		}

		// Only the first facade is edited. With no facade, the field stays unbound and only the
		// value property is updated.
		facade = !facades.isEmpty() ? facades.get(0) : null;
		
		setValue(val);
	}
	
	/**
	 * Initially notify the editor of the first of the selected values;
	 * link user updates to its responsible facade
	 * @param value - the user value
	 */
	@Override
	public void setValue(final Object value) {
		defaultValue = value;

		// The value property is updated first, even when no facade is found.
		userUpdateValueProperty(value);
		
		if (facade != null) {
			// value must be a String or null.
			facade.setText((String) value);
			// After this, rule edits on the facade flow back to the value property through
			// listener.
			facade.getRuleManager().addListener(listener);
			navRuleField.setItem(facade);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void valueIsIndeterminate() {
		// nothing to do
	}

	/**
	 * Focus requests are ignored.
	 */
	@Override
	public void requestFocus() {
	}



	/**
	 * Returns the NavRuleEditor as a JavaFX Node with the CSS style class for
	 * editors in the property inspector.
	 * 
	 * 
	 * @return the navRuleField as a JavaFX node.
	 */
	@Override
	public Node getValueEditor() {
		Node node = navRuleField.getNode();
		node.getStyleClass().add("nav-rule-inspector-editor");
		return node;
	}

}
