package de.evbenia.importing.ui.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.jobs.Task;
import de.evbenia.importing.ui.facades.PropertyMappingFacade;
import de.evbenia.importing.ui.transactions.ChangeMergeCriterionJob;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.environment.LanguageHandler;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

/**
 * A new repository in a test's instance area and the steps of the data merger as its dialog and
 * preview drive them.
 */
class MergerFixture {

	private static boolean started;

	static synchronized void startToolkit() {
		if (!started) {
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
			FXRunner.setStarted(true);
			LanguageHandler.getDefault().collectI18NMessages();
			started = true;
		}
	}

	static Environment openRepository(Path area) {
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		if (sum.getEnv() != null) {
			sum.getEnv().components.values().forEach(IApplicationComponent::dispose);
			sum.environment.set(null);
		}
		sum.repositoriesMgr.set(new RepositoriesManager());
		sum.selectRepository("repo", true);
		Environment env = sum.getEnv();
		// as the metamodel editor does when it opens: the metamodel is saved with its pending edits
		((ModelApplicationComponent) env.getComponent("ModelApplicationComponent")).getMMEditorController().opened();
		return env;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** Loads the text as file with the first row as headings, into an initialized controller. */
	static void load(ImportController controller, Path area, String name, String text) throws Exception {
		await(() -> controller.getMMEditorController().isEditEnabled());
		File file = area.resolve(name).toFile();
		Files.writeString(file.toPath(), text);
		controller.firstRowHasHeadings.set(true);
		controller.setFileToImport(file);
	}

	static List<PropertyMappingFacade> mappings(ImportController controller) {
		return controller.typeMappings.get(0).container.mappings;
	}

	/** Waits until the headings have become the property paths of the columns. */
	static void awaitMapped(ImportController controller, int columns) throws InterruptedException {
		await(() -> mappings(controller).size() == columns && mappings(controller).stream().allMatch(m -> m.pm.getPath() != null));
	}

	/** Makes the column a merge key, as its key switch in the preview does. */
	static void mergeKey(PropertyMappingFacade column) throws Exception {
		Pane anchor = new Pane();
		anchor.getProperties().put(PropertyMappingFacade.class, column);
		JobContext ctx = new JobContext(null);
		ctx.anchor = anchor;
		ChangeMergeCriterionJob.COMMAND.execute(ctx);
		await(() -> !column.pm.mergeCriteria.isEmpty());
	}

	static void merge(ImportController controller) throws Exception {
		Thread.sleep(1500); // the matching runs collectively after a change
		controller.applyToModel(new Task(null, false) {
			@Override
			public void execute() {
			}
		});
		assertTrue(controller.isDataProcessed());
	}

	static TypedElement[] elements(Environment env, ImportController controller) {
		return ((ModelKernelManager) env.getComponent("KernelManager")).getTypeManager(controller.typeMappings.get(0).getType()).getElements();
	}

	/** name -> city of the elements of the imported type. */
	static TreeMap<String, String> persons(Environment env, ImportController controller) {
		TypeDefinition td = controller.typeMappings.get(0).getType();
		TreeMap<String, String> result = new TreeMap<>();
		for (TypedElement te : elements(env, controller))
			result.put(te.getValueIfExist(td.getPropDef("name")).getStringValue(), te.getValueIfExist(td.getPropDef("city")).getStringValue());
		return result;
	}
}
