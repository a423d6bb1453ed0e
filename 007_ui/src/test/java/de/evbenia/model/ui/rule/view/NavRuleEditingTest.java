/*
 * Tests the structured rule editor: the rule field, the proposal dialog, and the controller's
 * proposal insertion and partition deletion, on a metamodel of Person and Order built once for all
 * tests. Tests with windows open them through the jobs, drive them with synthetic key events on
 * the FX thread and wait by polling; the controller tests work directly on a NavRuleManager with
 * no window.
 */
package de.evbenia.model.ui.rule.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.jobs.ApplyNavRuleJob;
import de.evbenia.model.ui.jobs.OpenNavRuleEditorJob;
import de.evbenia.model.ui.jobs.OpenNavRuleProposalDialogJob;
import de.evbenia.model.ui.rule.control.NavRuleController;
import de.evbenia.model.ui.rule.control.NavRuleProposal;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The structured rule editor of a rule field, with its proposal dialog, on persons with orders.
 */
class NavRuleEditingTest {

	static ValidationContext ctx;
	static TypeDefinition person;

	@BeforeAll
	static void model() {
		Platform.startup(() -> {});
		// Keeps the toolkit running when a window closes, since later tests open new stages.
		Platform.setImplicitExit(false);
		FXRunner.setStarted(true);
		MetaModelManager mmm = new MetaModelManager();
		// an existing metamodel: rules are edited in the structured editor
		mmm.isNew = false;
		person = new TypeDefinition();
		person.setName("Person");
		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(person);
		mmm.getMetaModel().addType(order);
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		// Person.orders is to-many with Order as its target, so "orders.amount" navigates from a
		// person to the amounts of its orders.
		new PropertyDefinition(person, "orders", order).setToMany(true);
		new PropertyDefinition(order, "status", BaseTypeFactory.getStringType());
		new PropertyDefinition(order, "amount", BaseTypeFactory.getDecimalType());
		Environment env = new Environment(null);
		env.components.put("MetaModelManager", mmm);
		env.components.put("KernelManager", new ModelKernelManager());
		// The validation context reaches the metamodel and the kernel through the environment's
		// components, registered under these names.
		ctx = new ValidationContext(env);
	}

	@Test
	void anEditInTheEditorIsCommittedByTheApplyJob() throws Exception {
		List<String> edits = new ArrayList<>();
		NavRuleField<IRuleFacade> field = openEditor("orders.amount", edits);
		onFx(() -> {
			// Offset 13 is the end of "orders.amount": 6 characters, the dot, then 6 more.
			field.getController().setOffset(13);
			// with the proposals shown, the key deletes the last partition once
			press(field.navRuleEditor.getNode().lookup("#nav-rule-text"), KeyCode.BACK_SPACE);
			JobContext jc = new JobContext(null);
			jc.anchor = field.getNode();
			return ApplyNavRuleJob.COMMAND.execute(jc);
		});
		waitFor(() -> !edits.isEmpty());
		// The apply job hands the old and the new text to the facade's applyEdit once; the
		// backspace removed ".amount".
		assertEquals(List.of("orders.amount -> orders"), edits);
		waitFor(() -> "orders".equals(field.getText()));
	}

	@Test
	void aProposalChosenInTheDialogIsInserted() throws Exception {
		NavRuleField<IRuleFacade> field = openEditor("orders", new ArrayList<>());
		String text = onFx(() -> {
			// at the end of a name, the proposals continue from its type
			field.getController().setOffset(6);
			Node list = dialogNode("#proposalList");
			// Typing "a" and pressing Enter in the proposal list inserts "amount", the Order
			// property that begins with that letter, after a dot.
			Event.fireEvent(list, new KeyEvent(KeyEvent.KEY_TYPED, "a", "", KeyCode.UNDEFINED, false, false, false, false));
			press(list, KeyCode.ENTER);
			String result = field.getController().getText();
			field.navRuleEditor.close();
			return result;
		});
		assertEquals("orders.amount", text);
	}

	@Test
	void insertedFunctionsAndTextsAreClosed() {
		NavRuleManager mgr = new NavRuleManager(ctx);
		mgr.setBaseType(person);
		mgr.setText("orders");
		NavRuleController controller = new NavRuleController(mgr);
		controller.setOffset(6);
		// Offset 6 is the end of "orders", where the proposals continue from Order.
		controller.processPropertyProposal(new NavRuleProposal(Functions.SINGLE));
		// a function without parameters: the caret goes behind the closing bracket
		assertEquals("orders.single()", mgr.getText());
		// 15 is the length of "orders.single()".
		assertEquals(15, controller.getOffset());
		mgr.setText("name=");
		controller.setOffset(5);
		// The TEXT proposal carries a quoted blank, but the inserted text is empty quotes.
		controller.processPropertyProposal(new NavRuleProposal(Tokens.TEXT, "\" \""));
		// a new text: the caret goes between the quotes
		assertEquals("name=\"\"", mgr.getText());
		// Offset 6 is right after the opening quote: "name=" has 5 characters, plus the quote.
		assertEquals(6, controller.getOffset());
	}

	@Test
	void backspaceAtTheEndOfATextOrNumberDeletesOneCharacter() {
		// just before the closing quote, where typing in a text leaves the caret
		assertEquals("name=\"a\"", delete("name=\"ab\"", 8, true, 1));
		// Offset 7 is the end of "name>12", and backspace there removes only the "2".
		assertEquals("name>1", delete("name>12", 7, true, 1));
		// Delete in front of a number still removes the whole number
		assertEquals("name>", delete("name>12", 5, false, 1));
	}

	@Test
	void repeatedDeleteInsideATextRemovesOnlyItsCharacters() {
		// Offset 7 lies before "b"; the first two deletes remove "b" and "c", and the third stops
		// at the closing quote instead of removing the text.
		assertEquals("name=\"a\"", delete("name=\"abc\"", 7, false, 3));
	}

	/**
	 * Builds a fresh manager on Person for the text, places the caret, and deletes one partition
	 * per round, backward when back is true; returns the resulting text.
	 */
	private static String delete(String text, int offset, boolean back, int times) {
		NavRuleManager mgr = new NavRuleManager(ctx);
		mgr.setBaseType(person);
		mgr.setText(text);
		NavRuleController controller = new NavRuleController(mgr);
		controller.setOffset(offset);
		for (int i = 0; i < times; i++)
			controller.deletePartition(back);
		return mgr.getText();
	}

	@Test
	void aPromptSetLaterKeepsTheShownRule() throws Exception {
		NavRuleManager mgr = new NavRuleManager(ctx);
		mgr.setBaseType(person);
		IRuleFacade facade = new IRuleFacade.RuleFacade(mgr) {};
		facade.setText("orders");
		NavRuleField<IRuleFacade> field = onFx(() -> {
			NavRuleField<IRuleFacade> f = new NavRuleField<>(false);
			f.setItem(facade);
			// The prompt is set after the item, and the field must still show the rule text rather
			// than the prompt.
			f.promptTextProperty().set("no rule");
			return f;
		});
		assertEquals("orders", onFx(field::getText));
	}

	/**
	 * Shows a rule field for the text on Person and opens its editor through the job, and waits
	 * until the proposals of the editor are shown.
	 */
	private static NavRuleField<IRuleFacade> openEditor(String text, List<String> edits) throws Exception {
		NavRuleManager mgr = new NavRuleManager(ctx);
		mgr.setBaseType(person);
		// The facade records each applied edit as "old -> new" in the given list.
		IRuleFacade facade = new IRuleFacade.RuleFacade(mgr) {
			@Override
			public void applyEdit(String old, String current) {
				edits.add(old + " -> " + current);
			}
		};
		facade.setText(text);
		NavRuleField<IRuleFacade> field = onFx(() -> {
			NavRuleField<IRuleFacade> f = new NavRuleField<>(false);
			f.setItem(facade);
			Stage stage = new Stage();
			// The field is shown in a stage of its own before the job opens the editor for it.
			stage.setScene(new Scene(new VBox(f.getNode()), 300, 100));
			stage.show();
			JobContext jc = new JobContext(facade);
			jc.anchor = f.getNode();
			OpenNavRuleEditorJob.COMMAND.execute(jc);
			return f;
		});
		// Ready once the dialog is visible and its list holds this field's proposal list, not one
		// left from an earlier editor.
		waitFor(() -> OpenNavRuleProposalDialogJob.getDialog().isVisible()
				&& ((ListView<?>) dialogNode("#proposalList")).getItems() == field.getController().proposalList);
		return field;
	}

	private static Node dialogNode(String selector) {
		return OpenNavRuleProposalDialogJob.getDialog().getNode().lookup(selector);
	}

	private static Object press(Node node, KeyCode code) {
		Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
		return null;
	}

	/**
	 * Runs the callable on the FX thread and waits up to ten seconds; an exception thrown there
	 * comes back from get wrapped in an ExecutionException.
	 */
	private static <T> T onFx(Callable<T> c) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(c.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls the condition on the FX thread up to 100 times, 50 ms apart; the last assert reports a
	 * condition that stayed false.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onFx(condition::getAsBoolean))
				return;
			Thread.sleep(50);
		}
		assertTrue(onFx(condition::getAsBoolean));
	}
}
