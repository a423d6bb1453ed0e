/*
 * Tests of the model tree table view with the JavaFX toolkit running. Each test builds Persons
 * with orders in a new repository. The table description has a Person root line, an "orders" child
 * line and two headlines, and it is shown in a ModelTreeTableArea built on the FX thread. Lines
 * fill in after the calls return, so assertions poll the table, read as text rows, until it
 * matches. The tests cover deletion, creating several elements, the opening job, the creation
 * dialog and the context menus of a column.
 */
package de.evbenia.tableview.ui.view.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport.ContextHandler;
import de.evbenia.core.ui.menu.view.ContextIconMenu;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.environment.LanguageHandler;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.view.ColumnRuleField;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.CreateMultipleElementsController;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.jobs.CreateMultipleElementsJob;
import de.evbenia.tableview.ui.view.jobs.OpenTableViewJob;
import de.evbenia.views.table.entities.ColumnContainer;
import de.evbenia.views.table.entities.ColumnDescription;
import de.evbenia.views.table.entities.HeadlineDescription;
import de.evbenia.views.table.entities.LineDescription;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Window;
import javafx.scene.layout.BorderPane;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.skin.TableColumnHeader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A table view of persons (name) with their orders (status) as child lines: Anna with the orders
 * "open" and "done", Bob without orders.
 */
class TableViewTest {

	/**
	 * Anna's two orders are indented below her with only the status cell filled, Bob has none, and
	 * a line with both cells empty comes last. The status text counts 4 lines for these 5 rows.
	 */
	private static final List<String> SHOWN = List.of("Anna|", "  |open", "  |done", "Bob|", "|");

	/**
	 * Static, so one folder serves the whole class; each test picks a differently named repository
	 * inside it.
	 */
	@TempDir
	static Path area;

	private Environment env;
	private TypeDefinition order;
	private PropertyDefinition status;
	private TypedElement anna;
	private TableDescription desc;
	private ModelTreeTableArea view;

	@BeforeAll
	static void toolkit() {
		// Platform.startup may only run once per JVM, hence BeforeAll. Implicit exit is turned off
		// so closing the tests' windows does not stop the toolkit.
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
		FXRunner.setStarted(true);
		LanguageHandler.getDefault().collectI18NMessages();
	}

	@BeforeEach
	void openView() throws Exception {
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		// Disposes the components of the previous test's environment before the environment is
		// cleared.
		if (sum.getEnv() != null) {
			sum.getEnv().components.values().forEach(IApplicationComponent::dispose);
			sum.environment.set(null);
		}
		sum.repositoriesMgr.set(new RepositoriesManager());
		// The nanoTime suffix gives each test its own repository in the shared folder.
		sum.selectRepository("repo" + System.nanoTime(), true);
		env = sum.getEnv();
		// A main window with an empty pane is set before the view is built; two tests replace it
		// with their own.
		WindowsManager.getDefault().mainWindow = new WorkbenchWindow(new BorderPane());

		TypeDefinition person = newType("Person");
		order = newType("Order");
		PropertyDefinition name = new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		PropertyDefinition orders = new PropertyDefinition(person, "orders", order);
		orders.setToMany(true);
		status = new PropertyDefinition(order, "status", BaseTypeFactory.getStringType());
		PropertyDefinition amount = new PropertyDefinition(order, "amount", BaseTypeFactory.getDecimalType());
		anna = newElement(person, name, "Anna");
		newElement(person, name, "Bob");
		for (String state : List.of("open", "done")) {
			TypedElement o = newElement(order, status, state);
			// Each order also gets an amount of 5, which no column shows.
			PropertyHandler.setFieldEntry(o, amount, new DecimalElement(5));
			PropertyHandler.setFieldEntry(anna, orders, o);
		}

		desc = ((TableDescriptionManager) env.getComponent("TableDescriptionManager")).newViewDescription(null);
		desc.rootLine = line("Person");
		desc.childLines.add(line("orders"));
		// Two headlines. Person's container fills the first with "name", and Order's fills the
		// second with "status", giving rows like "Anna|" and "  |open".
		desc.headlines.add(new HeadlineDescription());
		desc.headlines.add(new HeadlineDescription());
		desc.columns.add(columns("Person", "name", ""));
		desc.columns.add(columns("Order", "", "status"));

		TreeStructure tree = new TreeStructure(new TableConfigController(desc));
		// The view is created, its node built and the tree set on the FX thread, in that order.
		view = onFx(() -> {
			ModelTreeTableArea v = new ModelTreeTableArea(false);
			v.getNode();
			v.initializeTable(tree);
			return v;
		});
	}

	private TypeDefinition newType(String name) {
		TypeDefinition td = new TypeDefinition();
		td.setName(name);
		((MetaModelManager) env.getComponent("MetaModelManager")).getMetaModel().addType(td);
		return td;
	}

	private TypedElement newElement(TypeDefinition td, PropertyDefinition pd, String value) throws Exception {
		TypedElement te = ((ModelKernelManager) env.getComponent("KernelManager")).getTypeManager(td).newElement();
		PropertyHandler.setFieldEntry(te, pd, new StringElement(value));
		return te;
	}

	private static LineDescription line(String path) {
		LineDescription line = new LineDescription();
		line.path = path;
		return line;
	}

	private static ColumnContainer columns(String type, String... paths) {
		ColumnContainer container = new ColumnContainer();
		container.typeName = type;
		for (String path : paths) {
			ColumnDescription column = new ColumnDescription();
			column.path = path;
			container.columns.add(column);
		}
		return container;
	}

	/**
	 * Runs the supplier on the FX thread and blocks until it is done. The result comes back
	 * through an AtomicReference because the lambda cannot assign a local variable.
	 */
	private static <T> T onFx(Supplier<T> s) {
		AtomicReference<T> result = new AtomicReference<>();
		FXRunner.runAndWait(() -> result.set(s.get()));
		return result.get();
	}

	/** Waits until the table shows the lines, as "cell|cell" with the children indented. */
	private void assertLines(List<String> expected) throws InterruptedException {
		// Polls up to 100 times every 100 ms, about ten seconds, and stops early once a snapshot
		// equals the expected rows. The assert then reports the last snapshot.
		List<String> now = null;
		for (int i = 0; i < 100 && !expected.equals(now); i++) {
			Thread.sleep(100);
			now = onFx(() -> {
				List<String> result = new ArrayList<>();
				collect(view.getTable().getRoot(), "", result);
				return result;
			});
		}
		assertEquals(expected, now);
	}

	@SuppressWarnings("unchecked")
	private void collect(TreeItem<LineElement> parent, String indent, List<String> result) {
		for (TreeItem<LineElement> item : parent.getChildren()) {
			StringBuilder text = new StringBuilder(indent);
			for (TreeTableColumn<LineElement, ?> column : view.getTable().getColumns()) {
				// A column may have no observable value for a line; the cell is then written as
				// empty.
				Object cell = column.getCellObservableValue(item) != null ? column.getCellObservableValue(item).getValue() : null;
				// The first column gets no separator and each later one is preceded by "|", so two
				// columns give "a|b".
				text.append(column == view.getTable().getColumns().get(0) ? "" : "|").append(cell != null ? ((CellElement) cell).toString() : "");
			}
			result.add(text.toString());
			// Children are indented two spaces more than their parent.
			collect(item, indent + "  ", result);
		}
	}

	@Test
	void linesOfTheRulesShowTheCellsOfTheirColumns() throws Exception {
		assertLines(SHOWN);
		assertTrue(onFx(() -> view.getStatusTextProperty().get()).startsWith("4 lines"));
	}

	@Test
	void linesOfADeletedElementAreRemoved() throws Exception {
		assertLines(SHOWN);
		// The first child of Anna's line is the "open" order; deleting it through its type manager
		// must remove only that line.
		TypedElement open = onFx(() -> (TypedElement) view.getTable().getRoot().getChildren().get(0).getChildren().get(0)
				.getValue().getData().getElement());
		open.getTypeManager().deleteElement(open);
		assertLines(List.of("Anna|", "  |done", "Bob|", "|"));
	}

	@Test
	void severalElementsAreCreatedBelowALine() throws Exception {
		assertLines(SHOWN);
		CreateMultipleElementsController controller = new CreateMultipleElementsController();
		TreeLine annaLine = onFx(() -> (TreeLine) view.getTable().getRoot().getChildren().get(0));
		// Anna's line must offer Order as the only type. Creating 3 adds three empty child lines,
		// and Anna then has 5 orders.
		assertTrue(controller.initialize(annaLine, view.getTree()));
		assertEquals(List.of(order), controller.types);
		controller.setSelected(order);
		controller.amount.set(3);
		controller.createNewElements();
		assertLines(List.of("Anna|", "  |open", "  |done", "  |", "  |", "  |", "Bob|", "|"));
		assertEquals(5, PropertyHandler.getRelatedAsList(anna, anna.getType().getPropDef("orders")).size());
	}

	@Test
	void openingATableViewShowsItInOneTabOfTheMainWindow() throws Exception {
		// The opening job looks for a tab pane by this id in the main window.
		TabPane tabs = onFx(() -> {
			TabPane t = new TabPane();
			t.setId(OpenTableViewJob.VIEW_TABS);
			return t;
		});
		WindowsManager.getDefault().mainWindow = new WorkbenchWindow(new BorderPane(tabs));
		// Runs the job twice; the view must still be shown in one tab titled with the
		// description's name.
		for (int i = 0; i < 2; i++) {
			JobContext ctx = new JobContext(desc);
			ctx.queue = true;
			OpenTableViewJob.COMMAND.execute(ctx);
		}
		assertEquals(1, (int) onFx(() -> tabs.getTabs().size()));
		assertEquals(desc.getName(), onFx(() -> tabs.getTabs().get(0).getText()));
		// The tab content's properties hold the presenter under IPresenter.class, which is how the
		// test reaches the opened view.
		view = onFx(() -> (ModelTreeTableArea) tabs.getTabs().get(0).getContent().getProperties().get(IPresenter.class));
		assertLines(SHOWN);
	}

	@Test
	void theDialogOfTheSelectedLineCreatesSeveralElements() throws Exception {
		assertLines(SHOWN);
		// The view is opened in a real main window, so the job has a table anchor whose selected
		// line is Anna.
		WorkbenchWindow main = new WorkbenchWindow(new BorderPane(view.getNode()));
		WindowsManager.getDefault().mainWindow = main;
		main.open(null, null);
		FXRunner.runAndWait(() -> view.getTable().getSelectionModel().select(0));
		JobContext ctx = new JobContext(null);
		ctx.anchor = view.getTable();
		ctx.queue = true;
		CreateMultipleElementsJob.COMMAND.execute(ctx);
		Parent dialog = null;
		// The dialog opens later, so the test polls every open window for one whose scene holds
		// the "howManyTextField", for up to about five seconds.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			dialog = onFx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null
					&& w.getScene().getRoot().lookup("#howManyTextField") != null).map(w -> w.getScene().getRoot()).findFirst().orElse(null));
		}
		Parent root = dialog;
		// Entering 2 and pressing OK must add two empty order lines under Anna.
		FXRunner.runAndWait(() -> {
			((TextField) root.lookup("#howManyTextField")).setText("2");
			((Button) root.lookup("#okButton")).fire();
		});
		assertLines(List.of("Anna|", "  |open", "  |done", "  |", "  |", "Bob|", "|"));
	}

	/** True if the handler's menu shows at the anchor with every entry enabled. */
	private static boolean offersAll(ContextHandler handler, Node anchor) {
		// Separators are skipped; every other entry must be enabled and update must report that
		// the menu shows.
		return handler.update(anchor) && handler.cm.entries.stream().allMatch(e -> e.separator || e.enabled.get());
	}

	@Test
	void theColumnJobsAreOfferedAtTheHeadingAndTheRuleFieldOfAColumn() throws Exception {
		assertLines(SHOWN);
		new WorkbenchWindow(new BorderPane(view.getNode())).open(null, null);
		// The column jobs are checked in config mode.
		view.getTree().config.setInConfigMode(true);
		ColumnFacade name = view.getTree().config.containers.get(0).columns.get(0);
		assertTrue(onFx(() -> {
			TreeTableColumn<LineElement, ?> first = view.getTable().getColumns().get(0);
			// The column's heading is found among the nodes with the "column-header" style class
			// by matching its table column.
			Node heading = view.getTable().lookupAll(".column-header").stream()
					.filter(n -> n instanceof TableColumnHeader h && h.getTableColumn() == first).findFirst().get();
			return offersAll(((ContextIconMenu) first.getContextMenu()).handler, heading);
		}));
		assertTrue(onFx(() -> {
			ColumnRuleField field = new ColumnRuleField();
			field.setItem(name);
			// The field's context menu handler gets a fresh menu before update fills it.
			ContextHandler handler = (ContextHandler) field.getNode().getOnContextMenuRequested();
			handler.cm = new ContextIconMenu();
			// in the curtain the field is as wide as the column of its headline
			return field.getRegion().getPrefWidth() == name.getHl().getWidth() && offersAll(handler, field.getNode());
		}));
	}
}
