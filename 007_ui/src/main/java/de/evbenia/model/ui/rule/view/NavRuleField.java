/*
 * Presents a rule facade's text in a label, falling back to a prompt text when that text is blank,
 * and shows an error image bound to the facade's error flag. setItem moves a single text listener
 * from the old facade to the new one. Every text change and every prompt change ends in that
 * listener updating the label on the FX thread. The field marks itself as the current rule scope
 * area when initialized and whenever it is pressed, and it creates its NavRuleController lazily
 * from the facade's rule manager.
 */
package de.evbenia.model.ui.rule.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.table.ICellTemplate;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.model.ui.rule.control.NavRuleController;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * A field which displays the rule text of a rule facade.
 * It can be used directly as a cell template.
 *
 * @param <F> the concrete IRuleFacade
 */
public class NavRuleField<F extends IRuleFacade> extends AbstractPresenter implements ICellTemplate<F>, GeneralRuleObservables.IRuleScopeArea {

	private static final String NAV_RULE_ID      = "nav-rule-field";
	private static final String SINGLE_CLICK = "nav-rule-field-singleclick";
	private static final String DBL_CLICK    = "nav-rule-field-dblclick";

	@FXML
	private ImageView errorImg;
	@FXML
	private Label ruleLabel;
	
	public IRuleFacade facade;
	/**
	 * controller is null until it is requested via {@link #getController()}.
	 */
	private NavRuleController controller;
	/**
	 * editor is reset to null by {@link #disposeController()}.
	 */
	public NavRuleEditor navRuleEditor;
	public FreeTextEditor freeTextEditor;
	
	/**
	 * Selects the double-click or single-click style; null keeps the default style.
	 */
	private Boolean dblClick;
	public boolean noEditing;
	
	/**
	 * A simple prompt text to be displayed where no rule is defined
	 */
	private StringProperty promptText;
	
	public NavRuleField(String fxml) {
		super(fxml);
	}
	

	public NavRuleField(boolean dblClick) {
		this("fxml/general/navigationRules/nav-rule-field.fxml", dblClick);
	}

	public NavRuleField(String fxml, boolean dblClick) {
		super(fxml);
		this.dblClick = dblClick;
	}
	
	public void initializeContent() {

		// dblClick stays null only with the fxml-only constructor; otherwise the default style
		// class is swapped for the single- or double-click one.
		if( dblClick != null ) {
			ObservableList<String> scList = this.getNode().getStyleClass();
			scList.remove(NAV_RULE_ID);
			scList.add(dblClick ? DBL_CLICK : SINGLE_CLICK);
		}

		errorImg.setVisible(false);
		
		getNode().addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
        		GeneralRuleObservables.ruleScopeArea.set(this);
        });

		// Registering here makes the most recently initialized field the scope area until another
		// field is pressed.
		GeneralRuleObservables.ruleScopeArea.set(this);
	}

	@Override
	public void setItem(F facade) {

		if( facade != null ) {
			getNode().getProperties().put(DynamicJobContext.ELEMENT_KEY, facade);
			// The listener is moved only when the facade changes, so setting the same facade again
			// adds no duplicate listener.
			if( this.facade != facade ) {
				if( this.facade != null )
					this.facade.textProperty().removeListener(textListener);
				BindUtils.addAndRunListener(facade.textProperty(), textListener);
			}
			errorImg.visibleProperty().bind(facade.errorProperty());
		} else {
			// Clearing with null removes the element key, the listener and the error binding,
			// leaving an empty label.
			getNode().getProperties().remove(DynamicJobContext.ELEMENT_KEY);
			if( this.facade != null )
				this.facade.textProperty().removeListener(textListener);
			ruleLabel.setText("");
			errorImg.visibleProperty().unbind();
			errorImg.setVisible(false);
		}
		this.facade = facade;
	}
	
	@Override
	public TypeDefinition getTd() {
		return facade != null ? facade.getRuleManager().getBaseType() : null;
	}
	
	/**
	 * Blank rule text, e.g. "  ", is replaced by the prompt text, or by an empty string if the
	 * prompt property was never requested.
	 */
	private ChangeListener<String> textListener = (o,old,text) -> FXRunner.runLater( () -> {
			String shown = text;
			if( shown.isBlank() )
				shown = promptText != null ? promptText.get() : "";
			ruleLabel.setText(shown);
	});
	
	/**
	 * Returns the label text, which can be the prompt rather than the rule text.
	 */
	public String getText() {
		return ruleLabel.getText();
	}


	/**
	 * A facade must be set before the first call, because the controller is built from its rule
	 * manager.
	 */
	public NavRuleController getController() {
    	if( controller == null )
    		controller = new NavRuleController(facade.getRuleManager());
		return controller;
	}
	
	public void disposeController() {
		if( controller != null ) {
			controller.dispose();
			controller = null;
			navRuleEditor = null;
		}
	}


	public void addLabelStyle(List<String> styles) {
    	ruleLabel.getStyleClass().addAll(styles);
    }
	
    /**
     * A simple prompt text to be displayed where no rule is defined
     */
    public final StringProperty promptTextProperty() {
        if( promptText == null ) {
            // Newlines are stripped by setting the value again, which re-enters invalidated once
            // with no newline left; e.g. "a\nb" becomes "ab".
            promptText = new SimpleStringProperty(this, "promptText", "") {
                @Override protected void invalidated() {
                    String txt = get();
                    if( txt != null && txt.contains("\n") ) {
                        txt = txt.replace("\n", "");
                        set(txt);
                    }
                }
            };
            // A prompt change runs the text listener with the current rule text.
            promptText.addListener((o,old,p) -> textListener.changed(o, old, facade != null ? facade.textProperty().getValue() : ""));
        }
        return promptText;
    }
}
