/*
 * Navigation rule field for a table line, loaded from its own FXML, that turns off editing
 * whenever the line's controller reports the line as not editable.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.facades.LineFacade;

public class LineRuleField extends NavRuleField<LineFacade> {

	public LineRuleField() {
		super("fxml/tableview/config/line-rule-field.fxml", true);
	}

	@Override
	public void setItem(LineFacade facade) {
		// The flag is set before super.setItem so it is already in place while the base class
		// takes the item.
		noEditing = !facade.controller.getEditableProperty().get();
		super.setItem(facade);
	}

}
