/*
 * Tests of the table configuration controller, each run against a fresh repository. Each test
 * builds a Person type and a table description with one column container, then wraps it in a
 * controller. It then drives edits through the facades or the jobs' commands and checks the
 * controller's headlines, columns, undo list and change events. The meta model and table
 * description manager are taken from the environment that selecting a repository creates, so setup
 * must select one before it adds types.
 */
package de.evbenia.tableview.ui.config.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.commands.jobs.SetValueJob.SetValueContext;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.config.jobs.ChangeColumnRuleEditabilityJob;
import de.evbenia.tableview.ui.config.jobs.DeleteColumnsJob;
import de.evbenia.tableview.ui.config.jobs.InsertColumnsJob;
import de.evbenia.tableview.ui.config.jobs.MoveColumnRulesJob;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.persistence.TableDescriptionSaver;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableConfigControllerTest {

	/**
	 * JUnit gives each test a new temporary folder, which serves as the instance area for that
	 * test's repository.
	 */
	@TempDir
	Path area;

	private TableConfigController controller;
	private ColumnsContainerFacade container;
	/**
	 * Collects each column that columnContentChanged reports, in event order; tests check which
	 * columns are in it and how many entries there are.
	 */
	private final List<ColumnFacade> recomputed = new ArrayList<>();
	private MetaModelManager mmm;
	private TypeDefinition person;

	/** A table of persons with the columns "name" and "age". */
	@BeforeEach
	void openTable() {
		// Set before the repository is selected, so the repository is created under this test's
		// folder.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		// Clears the environment and repositories manager that the shared startup singleton kept
		// from an earlier test.
		sum.environment.set(null);
		sum.repositoriesMgr.set(new RepositoriesManager());
		sum.selectRepository("repo", true);
		mmm = (MetaModelManager) sum.getEnv().getComponent("MetaModelManager");
		person = newType("Person");
		// The property definitions are not kept: creating them with the type is all the setup does
		// to give Person its name and age.
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		new PropertyDefinition(person, "age", BaseTypeFactory.getIntegerType());

		// Headline 0 and column 0 are "name"; headline 1 and column 1 are "age".
		controller = newTable("name", "age");
		container = controller.containers.get(0);
		// Records the data of every content-changed event, so tests can assert which columns were
		// recomputed.
		controller.columnContentChanged.addListener(t -> recomputed.add(t.getData()));
	}

	/** A table of persons with a column for each of the rules. */
	private TableConfigController newTable(String... rules) {
		TableDescription desc = ((TableDescriptionManager) StartUpManager.getDefault().getEnv().getComponent("TableDescriptionManager"))
				.newViewDescription(null);
		desc.rootLine = new LineDescription();
		desc.rootLine.path = "Person";
		ColumnContainer columns = new ColumnContainer();
		columns.typeName = "Person";
		// Each rule gets a headline and a column in the single Person container, so headline i and
		// column i pair up by position.
		for (String path : rules) {
			HeadlineDescription hl = new HeadlineDescription();
			hl.title = path;
			// Ids count from 1 in rule order, so "name", "age" get ids 1 and 2.
			hl.id = desc.headlines.size() + 1;
			desc.headlines.add(hl);
			ColumnDescription column = new ColumnDescription();
			column.path = path;
			columns.columns.add(column);
		}
		desc.columns.add(columns);
		return new TableConfigController(desc);
	}

	private TypeDefinition newType(String name) {
		TypeDefinition td = new TypeDefinition();
		td.setName(name);
		mmm.getMetaModel().addType(td);
		return td;
	}

	/**
	 * Every job context built here has queue set before its command runs.
	 */
	private JobContext context(Object element) {
		JobContext ctx = new JobContext(element);
		ctx.queue = true;
		return ctx;
	}

	@Test
	void editedColumnRuleIsRecomputedAndUndone() {
		// insertColumn returns the new headlines; the first is used to find its column in the
		// Person container, which starts with an empty rule.
		HeadlineFacade hl = controller.insertColumn(controller.headlines.get(0), 1).iterator().next();
		ColumnFacade column = controller.getColumn(container.getTd(), hl);
		// Creates the formatter before the rule changes, so the test covers a column whose
		// formatter already exists.
		column.getFormatter(); // as the column's cells do

		column.getRuleManager().applyText("age");

		assertEquals(List.of(column), recomputed);
		assertEquals(ViewConfigUndoEventKey.columnRuleChanged, controller.undoList.peek().getMsg());
		assertEquals("age", hl.getName());
		// The alignment index follows the new rule and goes back to its former value on undo.
		assertEquals(5, column.getAlignmentIndex());
		controller.undo();
		assertEquals("", column.getRuleManager().getText());
		assertEquals(3, column.getAlignmentIndex());
		// One event for the rule change and one for its undo.
		assertEquals(2, recomputed.size());
	}

	@Test
	void undoOfARuleThatCannotBeEditedMakesTheColumnEditableAgain() {
		ColumnFacade nameColumn = container.columns.get(0);
		// Makes the name column editable first, so the test can see the rule change turn
		// editability off.
		assertTrue(nameColumn.setEditEnabled(true, false));
		TypeDefinition order = newType("Order");
		new PropertyDefinition(order, "status", BaseTypeFactory.getStringType());
		// A to-many property, so the rule "orders.status" goes through a to-many step and leaves
		// the column not editable.
		new PropertyDefinition(person, "orders", order).setToMany(true);

		nameColumn.getRuleManager().applyText("orders.status");

		assertFalse(nameColumn.isEditable());
		controller.undo();
		assertTrue(nameColumn.isEditable());
		controller.redo();
		assertFalse(nameColumn.isEditable());
	}

	@Test
	void insertedAndDeletedColumnsAreUndone() {
		HeadlineFacade name = controller.headlines.get(0);
		HeadlineFacade age = controller.headlines.get(1);
		ColumnFacade ageColumn = container.columns.get(1);

		// Inserting at age puts the new headline before it: three headlines, with age moved to
		// index 2.
		InsertColumnsJob.COMMAND.execute(context(age));
		assertEquals(3, controller.headlines.size());
		assertSame(age, controller.headlines.get(2));
		assertEquals(3, container.columns.size());
		controller.undo();
		assertEquals(List.of(name, age), controller.headlines);

		// Undoing the deletion restores the same age column facade, not a new one, at index 1.
		DeleteColumnsJob.COMMAND.execute(context(age));
		assertEquals(List.of(name), controller.headlines);
		assertEquals(1, container.columns.size());
		controller.undo();
		assertEquals(List.of(name, age), controller.headlines);
		assertSame(ageColumn, container.columns.get(1));
		controller.redo();
		assertEquals(List.of(name), controller.headlines);
	}

	@Test
	void movedColumnRulesAreUndone() {
		ColumnFacade nameColumn = container.columns.get(0);
		ColumnFacade ageColumn = container.columns.get(1);
		// Dropping age on name within the same table puts age first, and age takes over headline 0
		// until undo.
		DropContext drop = new DropContext(null);
		drop.sameTable = true;
		drop.sourceElements = new ArrayList<>(List.of(ageColumn));
		drop.targetElements = new ArrayList<>(List.of(nameColumn));

		MoveColumnRulesJob.COMMAND.execute(drop);

		assertEquals(List.of(ageColumn, nameColumn), container.columns);
		assertSame(controller.headlines.get(0), ageColumn.getHl());
		controller.undo();
		assertEquals(List.of(nameColumn, ageColumn), container.columns);
		assertSame(controller.headlines.get(1), ageColumn.getHl());
	}

	@Test
	void columnsDroppedOnTheLastColumnAreMovedBehindIt() {
		// Three columns; columns 0 and 1 are dropped on column 2 and end up behind it, in the
		// order 2, 0, 1.
		controller = newTable("name", "age", "name");
		container = controller.containers.get(0);
		List<ColumnFacade> columns = new ArrayList<>(container.columns);
		DropContext drop = new DropContext(null);
		drop.sameTable = true;
		drop.sourceElements = new ArrayList<>(columns.subList(0, 2));
		drop.targetElements = new ArrayList<>(List.of(columns.get(2)));

		MoveColumnRulesJob.COMMAND.execute(drop);

		assertEquals(List.of(columns.get(2), columns.get(0), columns.get(1)), container.columns);
	}

	@Test
	void columnRuleDroppedFromAnotherTableIsSet() throws Exception {
		ColumnFacade nameColumn = container.columns.get(0);
		DropContext drop = new DropContext(null);
		// The source column comes from a second table, and sameTable is left at its default.
		drop.sourceElements = new ArrayList<>(List.of(newTable("age").containers.get(0).columns.get(0)));
		drop.targetElements = new ArrayList<>(List.of(nameColumn));

		MoveColumnRulesJob.COMMAND.execute(drop);

		// The rule may arrive after execute returns, so the test polls up to 100 times at 50 ms,
		// about five seconds.
		for (int i = 0; i < 100 && !"age".equals(nameColumn.getRuleManager().getText()); i++)
			Thread.sleep(50);
		assertEquals("age", nameColumn.getRuleManager().getText());
	}

	@Test
	void changeOfAFreshCopyIsSaved() {
		TableDescriptionManager mgr = (TableDescriptionManager) StartUpManager.getDefault().getEnv().getComponent("TableDescriptionManager");
		// A copy edited through its own controller must still be listed among the saver's change
		// items after its change is committed and then undone.
		TableDescription copy = mgr.copyViewDescription(controller.desc);
		TableConfigController copied = new TableConfigController(copy);

		copied.headlines.get(0).setWidth(150);
		mgr.commitDirtyElements();
		assertEquals(150, copy.headlines.get(0).width);
		copied.undo();
		assertTrue(((TableDescriptionSaver) mgr.saver).getChangeItems().contains(copy));
	}

	@Test
	void resizedColumnIsUndoneWithoutNewEntry() {
		HeadlineFacade hl = controller.headlines.get(0);

		hl.setWidth(150);
		assertEquals(ViewConfigUndoEventKey.hlWidthChanged, controller.undoList.peek().getMsg());
		controller.undo();
		assertEquals(100, hl.getWidth());
		assertTrue(controller.undoList.isEmpty());
		controller.redo();
		assertEquals(150, hl.getWidth());
	}

	@Test
	void editabilityOfAColumnSelectedWithItsHeadingIsChanged() {
		ColumnFacade nameColumn = container.columns.get(0);
		// The selection holds both the column and its own headline; the change is still applied
		// and recorded as columnEditableChanged.
		JobContext ctx = context(new ArrayList<>(List.of(nameColumn, controller.headlines.get(0))));

		ChangeColumnRuleEditabilityJob.COMMAND.execute(ctx);

		assertTrue(nameColumn.isEditable());
		assertEquals(ViewConfigUndoEventKey.columnEditableChanged, controller.undoList.peek().getMsg());
	}

	@Test
	void numberFormatIsAppliedSavedAndUndone() {
		ColumnFacade ageColumn = container.columns.get(1);
		NumberFormatter formatter = (NumberFormatter) ageColumn.getFormatter();
		// Sets the age column's number pattern to "000" through the generic set-value job, with
		// the controller as element manager.
		SetValueContext<String> ctx = new SetValueContext<>(ageColumn);
		ctx.prop = formatter.patternProperty;
		ctx.value = "000";
		ctx.properties.put(IElementManager.class, controller);

		SetValueJob.COMMAND.execute(ctx);

		assertTrue(recomputed.contains(ageColumn));
		// commitChanges writes the column's format into the description; after undo and a second
		// commit the format is empty again.
		controller.commitChanges();
		assertNotEquals("", controller.desc.columns.get(0).columns.get(1).format);
		controller.undo();
		controller.commitChanges();
		assertEquals("", controller.desc.columns.get(0).columns.get(1).format);
	}

	@Test
	void ruleOfAnEmptyColumnSetAfterASaveGetsTheFormatOfItsType() {
		// The empty column's formatter exists and the change is committed before its rule is set
		// to "age".
		HeadlineFacade hl = controller.insertColumn(controller.headlines.get(0), 1).iterator().next();
		ColumnFacade column = controller.getColumn(container.getTd(), hl);
		column.getFormatter(); // as the column's cells do
		controller.commitChanges();

		column.getRuleManager().applyText("age");

		// After the commit, an integer rule still replaces the formatter with a number formatter.
		assertTrue(column.getFormatter() instanceof NumberFormatter);
	}

	@Test
	void formatRestoredByUndoStillUpdatesTheColumn() {
		ColumnFacade ageColumn = container.columns.get(1);
		NumberFormatter formatter = (NumberFormatter) ageColumn.getFormatter();
		// Changing the rule and undoing it must restore the same formatter instance, still wired
		// to recompute the column.
		ageColumn.getRuleManager().applyText("name");
		controller.undo();
		assertSame(formatter, ageColumn.getFormatter());
		recomputed.clear();

		formatter.setPattern("000");

		assertTrue(recomputed.contains(ageColumn));
	}

	@Test
	void ruleOfTheNewLineAddsALineTypeAndIsUndone() {
		TypeDefinition order = newType("Order");
		new PropertyDefinition(person, "orders", order).setToMany(true);
		// lineRules keeps a placeholder element for a new line that getElementsWithoutNew leaves
		// out.
		LineFacade line = controller.lineRules.getNewElement();

		line.getRuleManager().applyText("orders");

		// Giving the placeholder the rule "orders" makes it a real line. The affected types grow
		// to Person and Order, and a second column container is added.
		assertEquals(List.of(controller.lineRules.get(0), line), controller.lineRules.getElementsWithoutNew());
		assertEquals(List.of(person, order), controller.affectedTypes);
		assertEquals(2, controller.containers.size());
		controller.undo();
		assertEquals(1, controller.lineRules.getElementsWithoutNew().size());
		assertEquals(List.of(person), controller.affectedTypes);
		controller.redo();
		assertSame(line, controller.lineRules.get(1));
	}

	@Test
	void theSingleTypeModeIsSwitchedTogetherWithItsCheckBox() {
		// The check box starts checked. Switching the single-type mode clears both the
		// controller's flag and the check box.
		ColumnTableController columns = new ColumnTableController(controller);
		BooleanProperty checkBox = new SimpleBooleanProperty(true);
		columns.initialize(new TableColumn<>(), new TableColumn<>("rule"), checkBox, FXCollections.observableArrayList());

		columns.switchSingleType();

		assertFalse(columns.singleType.get());
		assertFalse(checkBox.get());
	}
}
