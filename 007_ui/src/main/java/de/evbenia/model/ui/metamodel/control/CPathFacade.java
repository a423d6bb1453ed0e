/*
 * Edits a property whose stored value is a navigation path, held as text in a rule facade backed
 * by a NavRuleManager rooted at the owning type's definition. The facade is created on first use
 * and then reused. refresh copies the property definition's values into it, and update writes its
 * text back through getPath.
 */
package de.evbenia.model.ui.metamodel.control;

import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * Facade for control paths.
 */
public class CPathFacade extends PropertyFacade {

    /**
     * The path.
     */
    private IRuleFacade.RuleFacade controlledPath;

    public CPathFacade(TypeFacade type) {
        super(type);
        setCanCopy(false);
    }

    @Override
    public void refresh() {
        super.refresh();
        setFixValues(null);
        getControlledPathFacade().setText(pd.getValues());
    }

    public void initializeNew() {
        // Called for its side effect: it builds the path facade before the name is cleared, so a
        // new property starts with an editor.
        getControlledPathFacade();
        name.set("");
    }

    @Override
    public void update() {
        super.update();
        pd.setValues(getPath());
    }

    public String getPath() {
        return getControlledPathFacade().getText();
    }

    public IRuleFacade.RuleFacade getControlledPathFacade() {
        if (controlledPath == null) {
            // Without a variables manager the rule manager gets a null validation context.
            ValidationContext ctx = type.controller.vmgr != null ? type.controller.vmgr.globalContext.validationCtx : null;
            NavRuleManager ruleMgr = new NavRuleManager(ctx);
            ruleMgr.baseTd.set(type.td);
            controlledPath = new IRuleFacade.RuleFacade(ruleMgr) {
                // Edits are not pushed anywhere here; they reach the property definition only when
                // update reads the text.
                public void applyEdit(String old, String current) {
                    // nothing to do here
                }
            };
        }
        return controlledPath;
    }
}
