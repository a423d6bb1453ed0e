package de.evbenia.core.commands.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.TableView;

/**
 * Relates elements dropped from elsewhere to the table they are dropped on: they are put into its
 * items next to the element dropped on (or at the end).
 */
public class RelateElementJob extends ReorderJob {

	public static final CommandType COMMAND = new CommandType(RelateElementJob.class);

	@Override
	public void execute(JobContext ctx) {
		Node node = ctx.anchor;
		while (node != null && !(node instanceof TableView))
			node = node.getParent();
		if (node == null || !(ctx instanceof IReferenceContext))
			return;
		IReferenceContext ref = (IReferenceContext) ctx;
		ReorderContext rc = new ReorderContext(ref.getReferenceElement());
		rc.list = ((TableView<?>) node).getItems();
		rc.dropped = new ArrayList<>(ref.getSourceElements());
		rc.anchor = ctx.anchor;
		rc.elementManager = ctx.getElementManager();
		super.execute(rc);
	}

	@Override
	public II18nMsg getMsg() {
		return new I18NWrapper("elements related");
	}

}
