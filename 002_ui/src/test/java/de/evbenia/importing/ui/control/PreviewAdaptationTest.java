/*
 * Tests of the data merger preview and of the adaptation popup of one of its cells. Each test
 * opens a fresh repository in its own temporary directory, builds an ImportController, loads
 * tab-separated text through MergerFixture and waits until the columns are mapped. It then acts
 * through the same commands and presenters the UI uses, and checks cell statuses, dialog state,
 * layout widths or the elements that a merge leaves in the model. Work on JavaFX nodes goes
 * through fx, and asynchronous results are polled with await.
 */
package de.evbenia.importing.ui.control;

import static de.evbenia.importing.ui.control.MergerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;
import de.evbenia.importing.entities.CellStatus;
import de.evbenia.importing.entities.CellWrapper;
import de.evbenia.importing.entities.LineWrapper;
import de.evbenia.importing.ui.I18NKeys;
import de.evbenia.importing.ui.preview.adaptjobs.IgnoreLineJob;
import de.evbenia.importing.ui.preview.adaptjobs.UnassignJob;
import de.evbenia.importing.ui.preview.view.DataMergerDialog;
import de.evbenia.importing.ui.preview.view.DataMergerPreView;
import de.evbenia.importing.ui.preview.view.PreviewAdaptationDialog;
import de.evbenia.model.ui.metamodel.control.TypeFacade;
import de.evbenia.startup.environment.Environment;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The preview view with its templates, and the adaptation popup of one of its cells.
 */
class PreviewAdaptationTest {

	/**
	 * JUnit gives each test a new directory, so each openRepository call starts with an empty
	 * instance area.
	 */
	@TempDir
	Path area;

	@BeforeAll
	static void toolkit() {
		// The fixture starts the toolkit only once per JVM, so this is harmless when other test
		// classes have started it already.
		startToolkit();
	}

	/**
	 * Runs the code on the JavaFX application thread and blocks the caller until it finishes;
	 * after 10 seconds get throws TimeoutException, and a failure inside the code comes back
	 * wrapped in an ExecutionException.
	 */
	private static <T> T fx(Callable<T> code) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable e) {
				// Catching Throwable also passes on assertion errors raised inside the code;
				// without it the future would never complete, and the test would fail only later
				// with a timeout.
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	void openDataMergerShowsThePreviewAndTheDialogOfItsController() throws Exception {
		openRepository(area);
		TabPane tabs = new TabPane();
		tabs.setId("viewTabs");
		BorderPane main = new BorderPane(tabs);
		// A minimal main window around a tab pane with the id viewTabs; the test later finds the
		// opened preview as the first tab of this pane.
		WorkbenchWindow mainWindow = new WorkbenchWindow(main);
		WindowsManager.getDefault().mainWindow = mainWindow;
		mainWindow.open(null, null);

		// Only the side effect matters here: the default instance is created before the command is
		// looked up.
		ContributionManager.getDefault();
		CommandManager.getDefault().getCommandFor("openDataMerger").execute(new JobContext(null));

		// The view tab and the dialog window appear asynchronously, so the test waits for both.
		await(() -> !tabs.getTabs().isEmpty() && dialog() != null);
		// The presenter of the tab's content is kept in the node's properties under the IPresenter
		// class key.
		DataMergerPreView view = (DataMergerPreView) tabs.getTabs().get(0).getContent().getProperties().get(IPresenter.class);
		assertSame(view.controller, dialog().controllerProp.get());
		// The property is changed on the test thread, and the checkbox is then read on the FX
		// thread, which shows that the dialog follows the controller it shares with the view.
		view.controller.joinUnique.set(false);
		assertFalse(fx(() -> ((CheckBox) dialog().getNode().lookup("#joinUnique")).isSelected()));
	}

	/** The showing data merger dialog. */
	private static DataMergerDialog dialog() {
		// Scans the showing windows for a root whose presenter is a DataMergerDialog; it returns
		// null while there is none, so await can poll it.
		return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().getProperties().get(IPresenter.class))
				.filter(DataMergerDialog.class::isInstance).map(DataMergerDialog.class::cast).findFirst().orElse(null);
	}

	@Test
	void typeFieldOfAColumnStandsForItsTypeFacade() throws Exception {
		ImportController controller = new ImportController(openRepository(area));
		// The view is created before the file is loaded, so it observes the mappings as they
		// arrive.
		DataMergerPreView view = fx(() -> new DataMergerPreView(controller));
		load(controller, area, "persons.txt", "name\tcity\nAnna\tBonn\n");
		awaitMapped(controller, 2);
		TypeFacade type = controller.getMMEditorController().getTypeFacade(controller.typeMappings.get(0).getType());
		assertNotNull(type);
		// the context of the column's type field, as its context menu gets it
		await(() -> new DynamicJobContext(view.getNode().lookup(".mapping-type")).getPrimaryElement() == type);
	}

	@Test
	void typeFieldsKeepTheWidthOfTheirColumnsWhenTheyDoNotFit() throws Exception {
		ImportController controller = new ImportController(openRepository(area));
		DataMergerPreView view = fx(() -> new DataMergerPreView(controller));
		// The view has to be shown in a 300 by 200 stage before any layout happens; the code
		// returns null only because fx takes a Callable.
		fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new BorderPane(view.getNode()), 300, 200));
			stage.show();
			return null;
		});
		load(controller, area, "persons.txt", "name\tcity\tstreet\tphone\nAnna\tBonn\tMain\t1\n");
		awaitMapped(controller, 4);
		await(() -> view.getNode().lookupAll(".mapping-type").size() == 4);
		// Gives the layout passes time to settle after the four type fields first appear.
		Thread.sleep(500);
		// Four fields of 100 pixels each make 400, which is wider than the 300 pixel window, yet
		// none of them is squeezed.
		assertEquals(List.of(100.0, 100.0, 100.0, 100.0), fx(() -> view.getNode().lookupAll(".mapping-type").stream().map(n -> ((Region) n).getWidth()).toList()));
		// the table still fits the window and scrolls
		assertEquals(300.0, fx(() -> ((Region) view.getNode().lookup("#import-preview-table")).getWidth()));
	}

	/** The adaptation popup, shown over a window of its own, for the first cell of Bob's line. */
	private PreviewAdaptationDialog popup(ImportController controller, LineWrapper bob) throws Exception {
		// Each call creates a new dialog.
		return popup(new PreviewAdaptationDialog(), bob);
	}

	/** The popup for the first cell of the line, as the single popup instance is opened again. */
	private PreviewAdaptationDialog popup(PreviewAdaptationDialog dialog, LineWrapper bob) throws Exception {
		CellWrapper cell = bob.getAllCellWrappers().iterator().next();
		fx(() -> {
			// The initializer calls the protected updateItem, so the bare cell holds the
			// CellWrapper as if the table had rendered it.
			TreeTableCell<LineWrapper, CellWrapper> tableCell = new TreeTableCell<>() {
				{
					updateItem(cell, false);
				}
			};
			Stage stage = new Stage();
			stage.setScene(new Scene(new BorderPane(tableCell), 200, 100));
			stage.show();
			TreeTableJobContext<LineWrapper> ctx = new TreeTableJobContext<>(bob);
			ctx.cell = tableCell;
			ctx.anchor = tableCell;
			// The dialog has to accept the context before it is refreshed and opened, anchored at
			// the cell.
			assertTrue(dialog.reconnect(ctx));
			dialog.refresh();
			dialog.openAsPopup(tableCell, false);
			return null;
		});
		await(dialog::isVisible);
		return dialog;
	}

	/** A preview of two persons in the text; returns the second one's line. */
	private LineWrapper preview(ImportController controller, String text) throws Exception {
		// The view is activated before loading, so the table is built as the data comes in.
		DataMergerPreView view = fx(() -> new DataMergerPreView(controller));
		view.activated();
		load(controller, area, "persons.txt", text);
		awaitMapped(controller, 2);
		// With firstRowHasHeadings set, the heading row is not counted, so two text lines give two
		// children.
		await(() -> controller.root.getChildren().size() == 2);
		assertEquals(2, fx(() -> ((TreeTableView<?>) view.getNode().lookup("#import-preview-table")).getColumns().size()));
		return controller.root.getChildren().get(1).getValue();
	}

	@Test
	void lineIgnoredInThePopupIsNotMerged() throws Exception {
		Environment env = openRepository(area);
		ImportController controller = new ImportController(env);
		LineWrapper bob = preview(controller, "name\tcity\nAnna\tBonn\nBob\tRome\n");
		CellWrapper cell = bob.getAllCellWrappers().iterator().next();
		Hyperlink ignore = (Hyperlink) popup(controller, bob).getNode().lookup("#dm-ignore-line");
		assertTrue(ignore.isVisible());
		assertEquals(I18NKeys.ignoreLine.getText(), ignore.getText());

		// The command runs with the context of the link node, as a click on the link would give
		// it.
		IgnoreLineJob.COMMAND.execute(new DynamicJobContext(ignore));

		assertEquals("status-ignore", cell.getStatus().getStateId());
		merge(controller);
		// Only Anna becomes an element; the ignored line of Bob is skipped by the merge.
		assertEquals(new TreeMap<>(Map.of("Anna", "Bonn")), persons(env, controller));
	}

	@Test
	void switchingBackFromANewElementUpdatesTheStatusAndClosesThePopup() throws Exception {
		ImportController controller = new ImportController(openRepository(area));
		// the second Anna reuses the element that the first one creates
		preview(controller, "name\tcity\nAnna\tBonn\nAnna\tRome\n");
		// With line elements reused and the name as merge key, the second Anna line matches the
		// element the first line is about to create, so its base is assigned to a new element.
		controller.setReuseLineElement(true);
		mergeKey(mappings(controller).get(0));
		await(() -> controller.root.getChildren().get(1).getValue().base != null
				&& controller.root.getChildren().get(1).getValue().base.isAssignToNew());
		LineWrapper second = controller.root.getChildren().get(1).getValue();
		CellStatus status = second.getAllCellWrappers().iterator().next().getStatus();
		PreviewAdaptationDialog dialog = popup(controller, second);

		UnassignJob.COMMAND.execute(new DynamicJobContext(dialog.getNode().lookup("#dm-unassign")));

		// Unassigning closes the popup and leaves the new element as a mere candidate, and the
		// cell status follows.
		await(() -> !dialog.isVisible());
		assertTrue(second.base.isAssignToNewCandidate());
		assertEquals("status-has-candidate", status.getStateId());
	}

	@Test
	void popupIsOpenedAgainForALineWithSeveralCandidates() throws Exception {
		Environment env = openRepository(area);
		ImportController first = new ImportController(env);
		// This first import has no merge key, so all four lines become elements: two named Anna
		// and two named Bob.
		first.initialize();
		load(first, area, "twice.txt", "name\tcity\nAnna\tBonn\nAnna\tRome\nBob\tOslo\nBob\tLima\n");
		awaitMapped(first, 2);
		merge(first);
		assertEquals(4, elements(env, first).length);

		ImportController controller = new ImportController(env);
		LineWrapper bob = preview(controller, "name\tcity\nAnna\tParis\nBob\tRoma\n");
		LineWrapper anna = controller.root.getChildren().get(0).getValue();
		// With the name as merge key, each line of the second import matches the two existing
		// elements of its name.
		mergeKey(mappings(controller).get(0));
		await(() -> Stream.of(anna, bob).allMatch(l -> l.getAllCellWrappers().iterator().next().getStatus().getAssignmentState() == 2));
		PreviewAdaptationDialog dialog = popup(new PreviewAdaptationDialog(), anna);

		// The same dialog instance is reconnected to Bob's line while it is still open for Anna's.
		popup(dialog, bob);

		// After reopening, the assign link still offers the choice among the candidates.
		assertEquals(I18NKeys.selectAssignTo.getText(), ((Hyperlink) dialog.getNode().lookup("#dm-assign-to")).getText());
	}
}
