/*
 * Tests the variables dialog's controller on a new repository: a name typed into the new line
 * makes it a global variable, and renaming keeps names unique. Edits run through SetValueJob with
 * the controller as element manager, as the dialog's name column makes them.
 */
package de.evbenia.model.ui.variables.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.ui.variables.control.VariableFacade;
import de.evbenia.model.ui.variables.control.VariablesController;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariablesDialogTest {

	@TempDir
	Path area;

	@Test
	void aVariableNamedInTheNewLineReachesTheGlobalContext() {
		// Each test selects a repository "repo" in its own temporary instance area.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.repositoriesMgr.set(new RepositoriesManager());
		sum.selectRepository("repo", true);
		VariablesManager vm = (VariablesManager) sum.getEnv().getComponent("VariablesManager");
		// the dialog's controller for the open repository
		VariablesController controller = new VariablesController(vm);
		controller.initialize();
		// The new element is the empty line the dialog offers for another variable.
		VariableFacade line = controller.variables.getNewElement();
		// the name column's edit of the new line
		SetValueJob.SetValueContext<String> edit = new SetValueJob.SetValueContext<>(line);
		edit.prop = line.name;
		edit.value = "total";
		edit.elementManager = controller;
		// Setting the name runs the facade's name property, which names the variable and has the
		// controller update it.
		SetValueJob.COMMAND.execute(edit);

		List<VariableDefinition> vars = vm.globalContext.validationCtx.variables;
		// Only the named line is a variable of the global context; the new line after it is not.
		assertEquals(List.of("total"), vars.stream().map(VariableDefinition::getName).toList());
		// a fresh new line follows, and the manager learns of the change to save it
		assertEquals(2, controller.variables.size());
		assertFalse(vm.updateTrigger.changed().isEmpty());
	}

	@Test
	void aVariableRenamedToItsOwnNameKeepsIt() {
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.repositoriesMgr.set(new RepositoriesManager());
		sum.selectRepository("repo", true);
		VariablesController controller = new VariablesController((VariablesManager) sum.getEnv().getComponent("VariablesManager"));
		controller.initialize();
		rename(controller, controller.variables.getNewElement(), "total");
		VariableFacade second = controller.variables.getNewElement();
		rename(controller, second, "total");
		// The second "total" is made unique with the suffix "_#2".
		assertEquals("total_#2", second.name.get());

		// typing the name without its suffix again leaves the name as it is
		rename(controller, second, "total");
		assertEquals("total_#2", second.name.get());
	}

	/** The name column's edit of a line. */
	private static void rename(VariablesController controller, VariableFacade line, String name) {
		SetValueJob.SetValueContext<String> edit = new SetValueJob.SetValueContext<>(line);
		edit.prop = line.name;
		edit.value = name;
		edit.elementManager = controller;
		SetValueJob.COMMAND.execute(edit);
	}
}
