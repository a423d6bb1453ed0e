/*
 * Drives the import controller through whole import scenarios without views, with the merger
 * fixture's helpers for opening a repository, loading text, waiting for mappings, setting a merge
 * key and merging. Each test gets a fresh repository in its own temporary directory, while the
 * JavaFX toolkit is started once for the class. The scenarios cover a second merge that updates
 * elements, a workbook sheet and a later type choice, saved and reloaded schemes, undo after
 * mapping changes and key switches, an empty file, and the editor's transaction history during a
 * merge.
 */
package de.evbenia.importing.ui.control;

import static de.evbenia.importing.ui.control.MergerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.ITransaction;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.jobs.SetSchemeFileJob;
import de.evbenia.importing.ui.transactions.ChangeMergeCriterionJob;
import de.evbenia.importing.ui.transactions.SetOrCreatePropertyJob;
import de.evbenia.model.ui.metamodel.control.MMEditorController;
import de.evbenia.startup.environment.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.scene.layout.Pane;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data merger without its views: a tab-separated file with headings in the first row, one
 * merge key, merged into a new repository.
 */
class ImportControllerTest {

	/**
	 * Not static, so each test gets its own directory and therefore its own repository.
	 */
	@TempDir
	Path area;

	private Environment env;

	/**
	 * Started once for the whole class, before any controller is created.
	 */
	@BeforeAll
	static void toolkit() {
		startToolkit();
	}

	@BeforeEach
	void repository() {
		env = openRepository(area);
	}

	/**
	 * initialize runs before the fixture loads the file into the controller.
	 */
	private ImportController load(String name, String text) throws Exception {
		ImportController controller = new ImportController(env);
		controller.initialize();
		MergerFixture.load(controller, area, name, text);
		return controller;
	}

	@Test
	void mergeCreatesElementsAndASecondMergeUpdatesThem() throws Exception {
		ImportController first = load("persons.txt", "name\tcity\nAnna\tBonn\nBob\tRome\n");
		// Waits until both columns have mappings before one of them is made the key.
		awaitMapped(first, 2);
		// The first mapping, the name column, becomes the merge key.
		mergeKey(mappings(first).get(0));
		merge(first);
		assertEquals(new TreeMap<>(Map.of("Anna", "Bonn", "Bob", "Rome")), persons(env, first));

		ImportController second = load("moved.txt", "name\tcity\nAnna\tParis\n");
		awaitMapped(second, 2);
		mergeKey(mappings(second).get(0));
		merge(second);
		// Anna is matched by name and updated rather than added, so there are still two elements;
		// Bob is not in the second file and keeps Rome.
		assertEquals(2, elements(env, second).length);
		assertEquals(new TreeMap<>(Map.of("Anna", "Paris", "Bob", "Rome")), persons(env, second));
	}

	@Test
	void anXlsxSheetBecomesATypeThatALaterImportChooses() throws Exception {
		// the sheet is written with POI's ooxml module, which the module under test does not read
		ModuleLayer.boot().findModule("org.apache.poi.ooxml").ifPresent(getClass().getModule()::addReads);
		File file = area.resolve("persons.xlsx").toFile();
		// A sheet named Person with the headings name and city and one data row, Anna and Bonn.
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = wb.createSheet("Person");
			String[][] rows = { { "name", "city" }, { "Anna", "Bonn" } };
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < 2; j++)
					row.createCell(j).setCellValue(rows[i][j]);
			}
			wb.write(out);
		}
		ImportController controller = new ImportController(env);
		controller.initialize();
		// Waits until the metamodel editor allows edits, and only then sets headings and the file.
		await(() -> controller.getMMEditorController().isEditEnabled());
		controller.firstRowHasHeadings.set(true);
		controller.setFileToImport(file);
		awaitMapped(controller, 2);
		mergeKey(mappings(controller).get(0));
		merge(controller);
		// The type created for the sheet takes the sheet's name.
		assertEquals("Person", controller.typeMappings.get(0).getType().getName());
		assertEquals(Map.of("Anna", "Bonn"), persons(env, controller));

		// a text file gets a new type of its own, until its first column chooses "Person"
		ImportController second = load("moved.txt", "name\tcity\nAnna\tParis\nBob\tRome\n");
		awaitMapped(second, 2);
		// Choosing Person as the first column's type replaces the type made for the text file; the
		// change is awaited before the key is set.
		mappings(second).get(0).setOrCreateType("Person");
		await(() -> "Person".equals(second.typeMappings.get(0).getType().getName()));
		mergeKey(mappings(second).get(0));
		// the user agrees to save the changed metamodel
		ChangeListener<Message> yes = (o, old, msg) -> { if (msg != null) msg.userDecision = true; };
		// The listener is removed right after the merge, so it answers no later message.
		Logger.message.addListener(yes);
		merge(second);
		Logger.message.removeListener(yes);
		assertEquals(new TreeMap<>(Map.of("Anna", "Paris", "Bob", "Rome")), persons(env, second));
	}

	@Test
	void aColumnGetsATypeCreatedOnTheFly() throws Exception {
		ImportController controller = load("persons.txt", "name\ttown\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		// Choosing the special on-the-fly entry switches the town facade to its text editor;
		// typing Town there is expected to show Town as the display text.
		PropertyMappingFacade town = mappings(controller).get(1);
		town.setOrCreateType(de.evbenia.importing.ui.I18NKeys.newTypeOnTheFly.getText());
		await(() -> town.useTypeTextEditor.get());
		town.setOrCreateType("Town");
		await(() -> "Town".equals(((StringBinding) town.forDisplay).get()));
	}

	@Test
	void undoOfTheHeadingSwitchRemovesTheMappings() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);

		// Undoes the switch to headings in the first row, after which the mappings made from the
		// headings are expected to lose their paths.
		controller.undo();

		await(() -> mappings(controller).stream().allMatch(m -> m.pm.getPath() == null));
		assertFalse(controller.firstRowHasHeadings.get());
	}

	@Test
	void savedSchemeBringsBackMappingsAndSettings() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		// ";" differs from the file's tab, so reading it back shows that the setting comes from
		// the saved scheme.
		controller.setColSeparator(";");
		File file = area.resolve("persons.importScheme").toFile();
		controller.saveScheme(file);

		ImportController again = new ImportController(env);
		again.initialize();
		again.setSchemeAndLoad(new ImportScheme(file));

		assertEquals(";", again.colSeparator);
		assertTrue(again.firstRowHasHeadings.get());
		// The heading of column A has become the property path name.
		assertEquals("name", mappings(again).get(0).pm.getPropertyPath());
	}

	@Test
	void aSchemeDroppedAsFileUriIsLoaded() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		controller.setColSeparator(";");
		// The space in the name appears as %20 in the file URI, and the test expects the job to
		// find the file all the same.
		File file = area.resolve("my persons.importScheme").toFile();
		controller.saveScheme(file);

		ImportController again = new ImportController(env);
		again.initialize();
		Pane anchor = new Pane();
		// The job finds the controller through the anchor's properties, keyed by the class.
		anchor.getProperties().put(ImportController.class, again);
		JobContext ctx = new JobContext(null);
		ctx.anchor = anchor;
		ctx.add(file.toURI().toString());
		new SetSchemeFileJob().execute(ctx);

		assertEquals(";", again.colSeparator);
	}

	@Test
	void keySwitchOfAColumnInTwoCriteriaLeavesTheUndoWorking() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		PropertyMappingFacade name = mappings(controller).get(0);
		mergeKey(name);
		// a loaded scheme may name the column in a second criterion too
		new MergeCriterion().addPropertyMapping(name.pm);
		// The job finds the facade through the anchor and switches the key state of the name
		// column, which now sits in two criteria.
		Pane anchor = new Pane();
		anchor.getProperties().put(PropertyMappingFacade.class, name);
		JobContext ctx = new JobContext(null);
		ctx.anchor = anchor;
		new ChangeMergeCriterionJob().execute(ctx);

		controller.undo();

		// After the undo the mapping is expected to belong to exactly one criterion.
		assertEquals(1, name.pm.mergeCriteria.size());
	}

	@Test
	void undoOfATypeNameGivenAsPropertyKeepsTheColumnPath() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		PropertyMappingFacade name = mappings(controller).get(0);
		// The type's own name is typed as the column's property, and SetOrCreatePropertyJob then
		// runs with params "name".
		name.setText(controller.typeMappings.get(0).getType().getName());
		JobContext ctx = new JobContext(name);
		ctx.params = "name";
		new SetOrCreatePropertyJob().execute(ctx);

		controller.undo();

		// Both the mapping and its facade are expected to show the earlier path text "name" again.
		assertEquals("name", name.pm.getRuleManager().getText());
		assertEquals("name", name.getRuleManager().getText());
	}

	@Test
	void anEmptyFileIsReported() throws Exception {
		// An array, so the listener lambda can store the message it sees.
		Message[] shown = new Message[1];
		Logger.message.addListener((o, old, msg) -> {
			if (msg != null && msg.key == I18NKeys.noData)
				shown[0] = msg;
		});
		// A file with no text gives no rows; the test waits until the noData message appears.
		load("empty.txt", "");

		await(() -> shown[0] != null);
	}

	@Test
	void anEditorChangeDuringTheImportIsTransferredOnce() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		mergeKey(mappings(controller).get(0));
		MMEditorController editor = controller.getMMEditorController();
		// A transaction with no effect; it only serves to be counted in the editor's undo list.
		Transaction change = new Transaction() {
			@Override
			public void execute(JobContext ctx) {
			}
		};
		editor.addAndCommitTransaction(change);
		// the editor's history is implemented and cleared by the merge, so its fullest state counts
		int[] most = new int[1];
		// On each change of the list, records the highest number of times the change has appeared
		// so far; 1 means it was transferred once and never twice.
		ListChangeListener<ITransaction> count = c -> most[0] = Math.max(most[0], Collections.frequency(editor.undoList, change));
		editor.undoList.addListener(count);

		merge(controller);

		editor.undoList.removeListener(count);
		assertEquals(1, most[0]);
	}
}
