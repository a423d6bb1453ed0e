/*
 * Runs the view managers against a real repository in a JUnit temporary directory and checks that
 * view lists and table contents survive a save and reopen, that undo and redo of a new view keep
 * its position, and that the copy and merger jobs produce the expected views. Each test builds its
 * environment through open, and the job tests also install it as the StartUpManager environment
 * because the jobs look components up there.
 */
package de.evbenia.views.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.policies.RepositoryPolicy;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.entities.Section;
import de.evbenia.views.jobs.CopyViewJob;
import de.evbenia.views.jobs.CreateMergerViewJob;
import de.evbenia.views.jobs.NewViewJob;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewsPersistenceTest {

	@TempDir
	Path area;

	private Environment env;

	/** Opens the repository with a persistor and the two view managers. */
	private TableDescriptionManager open() throws Exception {
		// Pointing the instance area at the temporary directory makes a second open read what the
		// first one saved.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		env = new Environment(new RepositoryPolicy("repo"));
		for (IApplicationComponent c : List.of(new RepositoryPersistor(), new ViewDescriptionsManager(), new TableDescriptionManager()))
			env.components.put(c.getId(), c);
		// Every component is initialized before any is started, since the table manager looks up
		// the other two components while initializing.
		for (IApplicationComponent c : env.components.values())
			c.initialize(env);
		for (IApplicationComponent c : env.components.values())
			c.start();
		return (TableDescriptionManager) env.getComponent("TableDescriptionManager");
	}

	private void save() {
		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).doSaveData(null);
	}

	private static List<String> names(Section section) {
		return section.allEntries.stream().map(IViewDescription::getName).collect(Collectors.toList());
	}

	@Test
	void createdRenamedDeletedAndReorderedViewsAreFoundAfterReopen() throws Exception {
		TableDescriptionManager mgr = open();
		TableDescription first = mgr.newViewDescription(null);
		TableDescription second = mgr.newViewDescription(null);
		TableDescription third = mgr.newViewDescription(null);
		second.setName("Orders");
		// The third view is deleted; its id is checked below never to be handed out again.
		third.setDeleted(true);
		Section section = mgr.vMgr.getSection(first);
		// Moves the renamed view to the front of the section so the saved order can be checked.
		section.allEntries.remove(second);
		section.allEntries.add(0, second);
		first.rootLine = new LineDescription();
		first.rootLine.path = "Person";
		// The table saver writes only content queued with persistViewDescription or marked dirty.
		mgr.persistViewDescription(first);
		save();

		// Reopening with the same temporary directory builds fresh managers filled from the saved
		// data.
		mgr = open();
		section = mgr.vMgr.allSections.get(0);
		assertEquals(List.of("Orders", first.getName()), names(section));
		TableDescription loaded = (TableDescription) section.allEntries.get(1);
		assertEquals(first.getID(), loaded.getID());
		assertEquals("Person", loaded.rootLine.path);
		// the id of the deleted view is not given again
		assertNotEquals(third.getID(), mgr.newViewDescription(null).getID());
	}

	@Test
	void undoingANewViewTakesItOutAndRedoPutsItBackAtItsPlace() throws Exception {
		TableDescriptionManager mgr = open();
		StartUpManager.getDefault().environment.set(env);
		TableDescription first = mgr.newViewDescription(null);
		TableDescription last = mgr.newViewDescription(null);
		JobContext ctx = new JobContext(first);
		ctx.params = "TableDescriptionManager";
		// The test later undoes and redoes through this manager's undo manager.
		ctx.elementManager = mgr.vMgr;
		NewViewJob.COMMAND.execute(ctx);
		Section section = mgr.vMgr.getSection(first);
		// The name is captured now because undo takes the view out of the section.
		String created = section.allEntries.get(1).getName();
		mgr.vMgr.undoMgr.undo();
		assertEquals(List.of(first.getName(), last.getName()), names(section));
		mgr.vMgr.undoMgr.redo();
		assertEquals(List.of(first.getName(), created, last.getName()), names(section));
	}

	@Test
	void aCopyFollowsItsOriginalWithTheSameContent() throws Exception {
		TableDescriptionManager mgr = open();
		StartUpManager.getDefault().environment.set(env);
		TableDescription desc = mgr.newViewDescription(null);
		// A second view makes the copy's position meaningful: it must land at index 1, right after
		// the original, not at the end.
		mgr.newViewDescription(null);
		desc.childLines.add(new LineDescription());
		desc.childLines.get(0).path = "orders";
		CopyViewJob.COMMAND.execute(new JobContext(desc));
		Section section = mgr.vMgr.getSection(desc);
		assertEquals(I18NMessages.getMessage(I18NKeys.copyOf, desc.getName()), section.allEntries.get(1).getName());
		TableDescription copy = (TableDescription) section.allEntries.get(1);
		assertEquals("orders", copy.childLines.get(0).path);
		assertNotEquals(desc.getID(), copy.getID());
	}

	@Test
	void theMergerViewShowsTheImportedTypeWithOneColumnPerPath() throws Exception {
		open();
		StartUpManager.getDefault().environment.set(env);
		TypeDefinition td = new TypeDefinition();
		td.setName("Person");
		// The type definition is element 0 of the context, so the two paths become elements 1 and
		// 2, which the job turns into columns.
		JobContext ctx = new JobContext(td);
		ctx.add("name");
		ctx.add("address.city");
		CreateMergerViewJob.COMMAND.execute(ctx);
		save();

		TableDescription desc = (TableDescription) open().vMgr.allViews.get(0);
		assertEquals("Person", desc.getName());
		assertEquals("Person", desc.rootLine.path);
		assertEquals(List.of("name", "address.city"), desc.columns.get(0).columns.stream().map(c -> c.path).collect(Collectors.toList()));
		// Headline 1 belongs to "address.city", whose title is the text after the last dot.
		assertEquals("city", desc.headlines.get(1).title);
	}
}
