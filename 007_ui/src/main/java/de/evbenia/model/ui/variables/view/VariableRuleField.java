/*
 * A rule field for variable facades, built from a fixed FXML layout passed with a true flag to
 * NavRuleField.
 */
package de.evbenia.model.ui.variables.view;

import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.model.ui.variables.control.VariableFacade;

public class VariableRuleField
	extends NavRuleField<VariableFacade> {
	
	public VariableRuleField() {
		super("fxml/tableview/config/variable-rule-field.fxml",true);
	}
}
