/*
 * Tests the import data manager on tab-separated text, on a workbook file and on scheme files.
 * Each test works on its own environment, which the constructor fills with a metamodel manager, a
 * kernel manager and a variables manager. Most tests follow the same path: build or load a scheme,
 * wrap it in a scheme manager with initialized mappings, create the data manager on it, and import
 * through a task. They then check the root lines with their cells and types, or the candidates
 * that the merge criteria found. Scheme and workbook files go into the shared temporary directory,
 * which the static setup also makes the instance area.
 */
package de.evbenia.importing.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.jobs.Task;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportDataManagerTest {

	/**
	 * Static, so the BeforeAll method can read it; JUnit fills it before that method runs, and all
	 * tests of the class share this one directory.
	 */
	@TempDir
	static Path dir;

	/**
	 * JUnit creates a new test instance for each test method by default, so each test starts with
	 * its own environment, metamodel and kernel.
	 */
	private final Environment env = new Environment(null);
	private final MetaModelManager mmm = new MetaModelManager();
	private final Task task = new Task(null, false) {
		@Override
		public void execute() {
			// only carries the progress of the import
		}
	};

	@BeforeAll
	static void instanceArea() {
		// Runs once, before any test instance exists, so the instance area setting already points
		// into the temporary directory when the constructor initializes the components.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, dir.toString());
	}

	ImportDataManagerTest() {
		// All components are put into the environment first and only initialized afterwards, so
		// each initialize call finds the full set in env.components.
		for (IApplicationComponent c : new IApplicationComponent[] { mmm, new ModelKernelManager(), new VariablesManager() })
			env.components.put(c.getId(), c);
		env.components.values().forEach(c -> c.initialize(env));
	}

	/**
	 * Runs only initializeMappings, which is enough for schemes built in code; the file-based
	 * tests below first call scheme.load and the separate initialize steps.
	 */
	private ImportDataManager load(ImportScheme scheme) {
		ImportSchemeManager schemeMgr = new ImportSchemeManager(env, scheme);
		schemeMgr.initializeMappings();
		return new ImportDataManager(schemeMgr);
	}

	/** The text of a cell of a root line. */
	private static String cell(ImportDataManager dataMgr, int line, int column) {
		// The first column rule for the index selects the line's cell wrapper, and the wrapper's
		// imported element gives the text.
		LineWrapper l = dataMgr.getRootElements().get(line);
		return l.getCell(dataMgr.schemeMgr.getColumns(column).get(0)).getImported().getStringValue();
	}

	@Test
	void tabSeparatedTextBecomesLinesAndColumns() throws Exception {
		ImportDataManager dataMgr = load(new ImportScheme(null));
		dataMgr.importData("Anna\t30\nBob\t41", "TAB", task);

		assertEquals(2, dataMgr.getRootElements().size());
		assertEquals("Bob", cell(dataMgr, 1, 0));
		assertEquals("41", cell(dataMgr, 1, 1));
		// Column index 1 is saved as its letters, B.
		assertEquals("B", dataMgr.schemeMgr.columns.get(1).getTextForSave());
	}

	@Test
	void firstSheetOfWorkbookIsReadWithCellTypes() throws Exception {
		File file = dir.resolve("data.xlsx").toFile();
		// The workbook is written to a real file and read back, so the cell types and the formula
		// pass through the file format.
		try (Workbook wb = WorkbookFactory.create(true); FileOutputStream out = new FileOutputStream(file)) {
			Row row = wb.createSheet("Persons").createRow(0);
			row.createCell(0).setCellValue("Anna");
			row.createCell(1).setCellValue(30);
			// The formula refers to the 30 in column B, so the test expects the cell text "60".
			row.createCell(2).setCellFormula("B1*2");
			wb.write(out);
		}
		ImportDataManager dataMgr = load(new ImportScheme(null));
		// The third argument opens the file read-only; the data manager takes its lines from the
		// first sheet.
		try (Workbook wb = WorkbookFactory.create(file, null, true)) {
			dataMgr.importData(wb, task);
		}

		assertEquals("Persons", dataMgr.getWorksheetName());
		assertEquals("Anna", cell(dataMgr, 0, 0));
		// The numeric cell keeps its type: the field value must equal the Integer 30, not the text
		// "30".
		assertEquals(30, dataMgr.getRootElements().get(0).fields.get(1).getValue());
		assertEquals("60", cell(dataMgr, 0, 2));
	}

	@Test
	void typeConditionOnAColumnChoosesTheLineType() throws Exception {
		// The first type mapping, Order, has no condition; the second, Person, applies only where
		// column A holds "P".
		TypeDefinition person = new TypeDefinition(), order = new TypeDefinition();
		person.setName("Person");
		order.setName("Order");
		mmm.getMetaModel().addType(person);
		mmm.getMetaModel().addType(order);
		ImportScheme scheme = new ImportScheme(new File("unsaved"));
		scheme.typeMappings.add(new TypeMapping());
		scheme.typeMappings.add(new TypeMapping());
		scheme.typeMappings.get(0).setTdName("Order");
		scheme.typeMappings.get(1).setTdName("Person");
		scheme.typeMappings.get(1).conditionPath = "A = \"P\"";

		ImportDataManager dataMgr = load(scheme);
		dataMgr.importData("O\t1\nP\tAnna", "TAB", task);

		// Line "O\t1" fails the condition and gets Order, while line "P\tAnna" meets it and is
		// expected to get Person.
		assertEquals(order, dataMgr.getRootElements().get(0).getType());
		assertEquals(person, dataMgr.getRootElements().get(1).getType());
	}

	@Test
	void mergeKeyOfTwoColumnsFromASchemeFileFindsTheExistingElement() throws Exception {
		TypeDefinition person = new TypeDefinition();
		person.setName("Person");
		mmm.getMetaModel().addType(person);
		PropertyDefinition name = new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		PropertyDefinition city = new PropertyDefinition(person, "city", BaseTypeFactory.getStringType());
		TypeManager persons = ((ModelKernelManager) env.getComponent("KernelManager")).getTypeManager(person);
		TypedElement annaInBonn = null;
		// Two elements named Anna exist, one in Berlin and one in Bonn; after the loop annaInBonn
		// holds the last one created, the one in Bonn.
		for (String place : new String[] { "Berlin", "Bonn" }) {
			annaInBonn = persons.newElement();
			PropertyHandler.setFieldEntry(annaInBonn, name, new StringElement("Anna"));
			PropertyHandler.setFieldEntry(annaInBonn, city, new StringElement(place));
		}
		File file = dir.resolve("persons.importScheme").toFile();
		// The file maps column A to name and column B to city, and declares one merge criterion on
		// Person whose key consists of both mappings, named by their ids.
		Files.writeString(file.toPath(), "<importScheme version=\"3\" joinUnique=\"true\"><type name=\"Person\">"
				+ "<mapping id=\"1\" column=\"A\" path=\"name\"/><mapping id=\"2\" column=\"B\" path=\"city\"/></type>"
				+ "<mergeCriterion type=\"Person\" mappings=\"1,2\"/></importScheme>");
		ImportScheme scheme = new ImportScheme(file);
		ImportSchemeManager schemeMgr = new ImportSchemeManager(env, scheme);
		// Loading comes before the initialize steps, and property mappings are initialized before
		// merge criteria, because a criterion looks up its mapping ids in the map of property
		// mappings.
		scheme.load();
		schemeMgr.initializeTypeMappings();
		schemeMgr.initializePropertyMappings();
		schemeMgr.initializeMergeCriteria();
		schemeMgr.initializeMappings();
		ImportDataManager dataMgr = new ImportDataManager(schemeMgr);
		// Row "Anna, Bonn" matches both key values of one element; row "Anna, Rome" matches none,
		// because no existing Anna lives in Rome.
		dataMgr.importData("Anna\tBonn\nAnna\tRome", "TAB", task);

		MergeCriterion mc = scheme.mergeCriteria.get(0);
		// The valid map holds, for each merge criterion, the candidates found for the line; here
		// that is only the Bonn element, not the Berlin one that has the same name.
		assertEquals(List.of(annaInBonn), dataMgr.getRootElements().get(0).valid.get(mc));
		assertTrue(dataMgr.getRootElements().get(1).valid.isEmpty());
		scheme.save(file);
		// Saving takes the ids from getMappingString, which joins the key mappings in the order
		// they were added, giving "1,2" again.
		assertTrue(Files.readString(file.toPath()).contains("mappings=\"1,2\""));
	}

	/** A manager for a scheme file on type Person (column A to name) with the given merge criteria. */
	private ImportDataManager personsScheme(String mergeCriteria, boolean reuseLineElement) throws Exception {
		// Each call rewrites the same file names.importScheme in the shared directory, and each
		// test calls this helper only once.
		File file = dir.resolve("names.importScheme").toFile();
		Files.writeString(file.toPath(), "<importScheme version=\"3\"><type name=\"Person\">"
				+ "<mapping id=\"1\" column=\"A\" path=\"name\"/></type>" + mergeCriteria + "</importScheme>");
		ImportScheme scheme = new ImportScheme(file);
		ImportSchemeManager schemeMgr = new ImportSchemeManager(env, scheme);
		scheme.load();
		// Set after load, so the value given here replaces whatever load left in the field.
		scheme.reuseLineElement = reuseLineElement;
		schemeMgr.initializeTypeMappings();
		schemeMgr.initializePropertyMappings();
		schemeMgr.initializeMergeCriteria();
		schemeMgr.initializeMappings();
		return new ImportDataManager(schemeMgr);
	}

	/**
	 * Adds a new type named Person, with a string property name, to the metamodel, and creates one
	 * element of it that carries the given name.
	 */
	private TypedElement person(String personName) throws Exception {
		TypeDefinition person = new TypeDefinition();
		person.setName("Person");
		mmm.getMetaModel().addType(person);
		PropertyDefinition name = new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		TypedElement te = ((ModelKernelManager) env.getComponent("KernelManager")).getTypeManager(person).newElement();
		PropertyHandler.setFieldEntry(te, name, new StringElement(personName));
		return te;
	}

	@Test
	void reusedLineElementIsFlaggedOnTheSecondLine() throws Exception {
		TypedElement anna = person("Anna");
		ImportDataManager dataMgr = personsScheme("<mergeCriterion type=\"Person\" mappings=\"1\"/>", true);
		// Both lines read "Anna" and match the one existing element. The second line's base
		// wrapper is expected to hold that element and to be flagged auto-assigned, while the
		// first line's base is not flagged.
		dataMgr.importData("Anna\nAnna", "TAB", task);

		assertEquals(anna, dataMgr.getRootElements().get(1).base.getElement());
		assertFalse(dataMgr.getRootElements().get(0).base.isAutoAssigned());
		assertTrue(dataMgr.getRootElements().get(1).base.isAutoAssigned());
	}

	@Test
	void failingRefreshDoesNotBlockLaterRefreshes() throws Exception {
		person("Anna");
		// Two identical criteria on the same key mapping make the import throw an
		// EvaluationException. Afterwards the refreshing flag must be false again, so that no
		// later refresh is held off by a flag left set.
		ImportDataManager dataMgr = personsScheme("<mergeCriterion type=\"Person\" mappings=\"1\"/>"
				+ "<mergeCriterion type=\"Person\" mappings=\"1\"/>", false);

		assertThrows(EvaluationException.class, () -> dataMgr.importData("Anna", "TAB", task));
		assertFalse(dataMgr.refreshing.get());
	}

	@Test
	void hierarchyColumnsOfTheSchemeReachTheManager() {
		ImportScheme scheme = new ImportScheme(null);
		// Column letters B and D are the 0-based indices 1 and 3, and the test expects both ends
		// of the range to arrive at the manager.
		scheme.hierarchyColumns = "B - D";
		ImportSchemeManager schemeMgr = load(scheme).schemeMgr;

		assertEquals(1, schemeMgr.hierarchyStart);
		assertEquals(3, schemeMgr.hierarchyEnd);
	}
}
