package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.model.ui.GeneralRuleObservables;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Cell;
import javafx.scene.layout.Region;

/**
 * The rule field of a column. Its style class and id {@value #STYLE} carry the column's context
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
		// the context menu looks its node up by the contribution's id
		setId(STYLE);
		new ContributionAdapter(getNode()).adaptContributions();
		// In a cell of the configuration dialog the field fills the cell.
		getNode().parentProperty().addListener((o, was, parent) -> {
			if (parent instanceof Cell) {
				Cell<?> cell = (Cell<?>) parent;
				getRegion().prefWidthProperty().bind(Bindings.createDoubleBinding(
						() -> cell.getWidth() - cell.snappedLeftInset() - cell.snappedRightInset(), cell.widthProperty()));
			}
		});
	}

	/**
	 * In the curtain the field is as wide as the column of its headline, also where the columns
	 * are wider than the curtain.
	 */
	@Override
	public void setItem(ColumnFacade facade) {
		super.setItem(facade);
		if (facade != null && facade.prefWidth() != null && !(getNode().getParent() instanceof Cell)) {
			getRegion().prefWidthProperty().bind(facade.prefWidth());
			getRegion().setMinWidth(Region.USE_PREF_SIZE);
		}
	}
}
