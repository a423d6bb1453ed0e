/*
 * Tests the metamodel type dialog on a running JavaFX toolkit: opening it twice for one type gives
 * the same window, it shows the type's name and its visible properties, and an edit anchored in it
 * goes to the type's controller. Reads of the view run on the FX thread and are awaited with a
 * timeout.
 */
package de.evbenia.model.ui.metamodel.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.jobs.OpenMetaModelTypeDialogJob;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaModelTypeDialogTest {

	@TempDir
	Path area;

	@Test
	void typeDialogShowsTheTypeOncePerType() throws Exception {
		Platform.startup(() -> {});
		// Starts the FX toolkit and tells FXRunner it is running, so the job can show the dialog.
		FXRunner.setStarted(true);
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		sum.repositoriesMgr.set(new RepositoriesManager());
		sum.selectRepository("repo", true);
		TypeFacade type = ((ModelApplicationComponent) sum.getEnv().getComponent(ModelApplicationComponent.class.getSimpleName()))
				.getMMEditorController().allTypes.get(0);

		MetaModelTypeDialog dialog = open(type);
		// The window is kept under a key for the type, so the second open returns the same dialog.
		assertSame(dialog, open(type));
		CompletableFuture<String> shown = new CompletableFuture<>();
		// Node lookups run on the FX thread; the name field's text and the table's row count are
		// joined into one string and compared at once.
		Platform.runLater(() -> shown.complete(((TextField) dialog.getNode().lookup("#typeNameField")).getText() + " "
				+ ((TableView<?>) dialog.getNode().lookup("#propTable")).getItems().size()));
		assertEquals(type.getName() + " " + type.visibleProps.size(), shown.get(10, TimeUnit.SECONDS));
		// an edit of the type name is recorded by the type's controller
		JobContext edit = new JobContext(null);
		edit.anchor = dialog.getNode().lookup("#typeNameField");
		// With the name field as anchor, the context finds its element manager through the
		// dialog's node.
		assertSame(type.controller, edit.getElementManager());
	}

	/** Runs the job for the type and waits until its dialog shows. */
	private static MetaModelTypeDialog open(TypeFacade type) throws Exception {
		OpenMetaModelTypeDialogJob.COMMAND.execute(new JobContext(type));
		// Polls up to 100 times, 50 ms apart, so about five seconds, because the job shows the
		// dialog later on the FX thread.
		for (int i = 0; i < 100; i++) {
			MetaModelTypeDialog dialog = (MetaModelTypeDialog) WindowsManager.getDefault().getWindow(MetaModelTypeDialog.getKeyFor(type));
			if (dialog != null && dialog.isVisible())
				return dialog;
			Thread.sleep(50);
		}
		throw new AssertionError("no type dialog");
	}
}
