/*
 * Builds a table view from a type definition and the property path strings carried by the job
 * context. The view gets a root line over the type, one column container for it, and a headline
 * and column per path, and is queued for saving. It is a plain job, so nothing is recorded for
 * undo.
 */
package de.evbenia.views.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.StartUpManager;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.util.List;

/**
 * Creates a table view after an import: its lines are the elements of the context's type, with
 * one column per further context element, a property path relative to that type.
 */
public class CreateMergerViewJob extends Job {

	public static final CommandType COMMAND = new CommandType(CreateMergerViewJob.class);

	@Override
	public void execute(JobContext ctx) {
		// The primary element must be a type definition; anything else fails the cast.
		TypeDefinition td = (TypeDefinition) ctx.getPrimaryElement();
		TableDescriptionManager mgr = (TableDescriptionManager) StartUpManager.getDefault().getEnv()
				.getComponent("TableDescriptionManager");
		TableDescription desc = mgr.newViewDescription(null);
		desc.setName(td.getName());
		desc.rootLine = new LineDescription();
		desc.rootLine.path = td.getName();
		ColumnContainer container = new ColumnContainer();
		container.typeName = td.getName();
		List<Object> paths = ctx.getElements();
		// Index 0 is the primary element, so the paths start at index 1.
		for (int i = 1; i < paths.size(); i++) {
			String path = (String) paths.get(i);
			HeadlineDescription hl = new HeadlineDescription();
			hl.id = i;
			// For "address.city" the last dot is at 7, giving "city"; "name" has no dot,
			// lastIndexOf gives -1 and the whole text stays the title.
			hl.title = path.substring(path.lastIndexOf('.') + 1);
			desc.headlines.add(hl);
			ColumnDescription column = new ColumnDescription();
			column.path = path;
			container.columns.add(column);
		}
		desc.columns.add(container);
		// The table saver only queues the view; it is written with the next repository save.
		mgr.persistViewDescription(desc);
	}
}
