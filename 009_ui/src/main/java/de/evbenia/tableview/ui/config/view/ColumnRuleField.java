package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

/**
 * The rule field of a column. Its style class {@value #STYLE} carries the column's context
 * entries, which also reach fields created later than their window.
 */
public class ColumnRuleField extends NavRuleField<ColumnFacade> {

	private static final String STYLE = "column-rule-cell";

	public ColumnRuleField() {
		super(true);
	}

	public void setId(String id) {
		getNode().setId(id);
	}

	/**
	 * A field made in advance does not take the rule scope from the area the user works in.
	 */
	@Override
	public void initializeContent() {
		GeneralRuleObservables.IRuleScopeArea scope = GeneralRuleObservables.ruleScopeArea.get();
		super.initializeContent();
		GeneralRuleObservables.ruleScopeArea.set(scope);
		getNode().getStyleClass().add(STYLE);
		new ContributionAdapter(getNode()).adaptContributions();
	}
}
