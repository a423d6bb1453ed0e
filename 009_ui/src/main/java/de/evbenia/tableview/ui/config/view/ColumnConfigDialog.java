/*
 * Dialog for one table column. It places navigation rule fields for the column and for its link
 * rule, then swaps in a format editor that matches the column's target kind (date, number or text)
 * whenever the formatter property changes. initializeContent dereferences facade, so reconnect
 * must have found a facade before the content is built.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.ui.rule.view.NavRuleField;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.LinkFacade;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ColumnConfigDialog extends WorkbenchWindow {

	private ColumnFacade facade;

	public boolean reconnect(JobContext ctx) {
		// The lookup runs only while no facade is held, so later reconnects keep the first facade
		// found. The method returns true whether or not the lookup found one.
		if (facade == null)
			facade = (ColumnFacade) PropertyUtil.findPropertyValue(ctx.getAnchor(), DynamicJobContext.ELEMENT_KEY);

		return true;
	}

	private AbstractPresenter formatArea;

	@FXML
	private StackPane rulePane;

	@FXML
	private VBox moreArea;

	@FXML
	private StackPane formatPane;

	@FXML
	private StackPane linkField;

	@FXML
	private TextField dblClckNavRule, dblClckNavRule2;

	private NavRuleField<ColumnFacade> mainRuleField;

	private NavRuleField<LinkFacade> linkRuleField;

	@Override
	protected void initializeContent() {
		// The minimum width is taken from moreArea's preferred width before that area is hidden,
		// so the dialog keeps room for it.
		getRegion().setMinWidth(moreArea.prefWidth(-1));

		// TODO don't use this.
		moreArea.setManaged(false);
		moreArea.setVisible(false);

		mainRuleField = new NavRuleField<ColumnFacade>(false);
		rulePane.getChildren().setAll(mainRuleField.getNode());
		mainRuleField.setItem(facade);

		linkRuleField = new NavRuleField<LinkFacade>(false);
		linkField.getChildren().setAll(linkRuleField.getNode());
		linkRuleField.setItem(facade.getLinkRuleFacade());

		// The format area is rebuilt each time the formatter property is invalidated, and the
		// rebuild itself is handed to FXRunner.runLater.
		BindUtils.addAndRunListener(facade.formatterProperty(), (InvalidationListener) o -> {
			FXRunner.runLater(() -> {
				boolean showFormat = false;
				IEvalResultFormatter formatter = facade.getFormatter();
				if (facade.isDateTarget()) {
					// An existing area is reused while the target kind stays the same; only a
					// change of kind, such as number to date, creates a new one. The formatter is
					// connected only if its class matches the area, otherwise the area is shown
					// unconnected.
					if (!(formatArea instanceof FormatDateArea)) {
						formatArea = new FormatDateArea();
					}
					if (formatter instanceof DateFormatter) {
						((FormatDateArea) formatArea).setFormatter((DateFormatter) formatter);
					}
					showFormat = true;
				} else if (facade.isNumberTarget()) {
					if (!(formatArea instanceof FormatNumberArea)) {
						// Passing true makes FormatNumberArea show and connect its zero-values
						// checkbox.
						formatArea = new FormatNumberArea(true);
					}
					if (formatter instanceof NumberFormatter) {
						((FormatNumberArea) formatArea).setFormatter((NumberFormatter) formatter);
					}
					showFormat = true;
				} else if (facade.isTextTarget()) {
					if (!(formatArea instanceof FormatStringArea)) {
						formatArea = new FormatStringArea();
					}
					if (formatter instanceof ToStringFormatter) {
						((FormatStringArea) formatArea).setFormatter((ToStringFormatter) formatter);
					}
					showFormat = true;
				}

				// If the target is none of date, number or text, the format pane is emptied. In
				// every case the region is then resized to its preferred size, so the dialog grows
				// or shrinks with the editor.
				if (showFormat) {
					formatPane.getChildren().setAll(formatArea.getNode());
					getContributionAdapter().walkThroughTheTree(formatArea.getNode());
				} else
					formatPane.getChildren().clear();
				fitToPreferredSize(getRegion(), true);
			});
		});

	}

}
