package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.view.view.ModelTreeTableArea;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.control.TreeTableColumn;

/**
 * Helpers of the table configuration jobs.
 */
public class ConfigViewJobSupport {

	private ConfigViewJobSupport() {
	}

	/**
	 * The context is enabled only while the table configuration may be edited.
	 */
	public static void checkEditable(JobContext ctx) {
		TableConfigController controller = getController(ctx);
		if (controller != null) {
			BooleanExpression editable = controller.getEditableProperty();
			if (!ctx.enabled.contains(editable))
				ctx.enabled.add(editable);
		}
	}

	/**
	 * The configuration the context works on: the one of its primary element, of its element
	 * manager or else of the active table view.
	 */
	public static TableConfigController getController(JobContext ctx) {
		Object o = ctx.getPrimaryElement();
		if (o instanceof TreeTableColumn)
			o = ((TreeTableColumn<?, ?>) o).getUserData();
		if (o instanceof TableConfigController)
			return (TableConfigController) o;
		if (o instanceof ColumnFacade)
			return ((ColumnFacade) o).container.controller;
		if (o instanceof LineFacade)
			return ((LineFacade) o).controller;
		if (o instanceof HeadlineFacade)
			return ((HeadlineFacade) o).controller;
		IElementManager mgr = ctx.getElementManager();
		if (mgr instanceof TableConfigController)
			return (TableConfigController) mgr;
		if (GeneralUIObservables.activeArea.get() instanceof ModelTreeTableArea area && area.getTree() != null)
			return area.getTree().config;
		return null;
	}
}
