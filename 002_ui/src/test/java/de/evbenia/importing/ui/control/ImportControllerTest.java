package de.evbenia.importing.ui.control;

import static de.evbenia.importing.ui.control.MergerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.startup.environment.Environment;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data merger without its views: a tab-separated file with headings in the first row, one
 * merge key, merged into a new repository.
 */
class ImportControllerTest {

	@TempDir
	Path area;

	private Environment env;

	@BeforeAll
	static void toolkit() {
		startToolkit();
	}

	@BeforeEach
	void repository() {
		env = openRepository(area);
	}

	private ImportController load(String name, String text) throws Exception {
		ImportController controller = new ImportController(env);
		controller.initialize();
		MergerFixture.load(controller, area, name, text);
		return controller;
	}

	@Test
	void mergeCreatesElementsAndASecondMergeUpdatesThem() throws Exception {
		ImportController first = load("persons.txt", "name\tcity\nAnna\tBonn\nBob\tRome\n");
		awaitMapped(first, 2);
		mergeKey(mappings(first).get(0));
		merge(first);
		assertEquals(new TreeMap<>(Map.of("Anna", "Bonn", "Bob", "Rome")), persons(env, first));

		ImportController second = load("moved.txt", "name\tcity\nAnna\tParis\n");
		awaitMapped(second, 2);
		mergeKey(mappings(second).get(0));
		merge(second);
		assertEquals(2, elements(env, second).length);
		assertEquals(new TreeMap<>(Map.of("Anna", "Paris", "Bob", "Rome")), persons(env, second));
	}

	@Test
	void undoOfTheHeadingSwitchRemovesTheMappings() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);

		controller.undo();

		await(() -> mappings(controller).stream().allMatch(m -> m.pm.getPath() == null));
		assertFalse(controller.firstRowHasHeadings.get());
	}

	@Test
	void savedSchemeBringsBackMappingsAndSettings() throws Exception {
		ImportController controller = load("persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		controller.setColSeparator(";");
		File file = area.resolve("persons.importScheme").toFile();
		controller.saveScheme(file);

		ImportController again = new ImportController(env);
		again.initialize();
		again.setSchemeAndLoad(new ImportScheme(file));

		assertEquals(";", again.colSeparator);
		assertTrue(again.firstRowHasHeadings.get());
		assertEquals("name", mappings(again).get(0).pm.getPropertyPath());
	}

	@Test
	void anEmptyFileIsReported() throws Exception {
		Message[] shown = new Message[1];
		Logger.message.addListener((o, old, msg) -> {
			if (msg != null && msg.key == I18NKeys.noData)
				shown[0] = msg;
		});
		load("empty.txt", "");

		await(() -> shown[0] != null);
	}
}
