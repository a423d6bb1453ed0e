/*
 * Parses rules against a Person/Order meta model built once for all tests. It checks the
 * partitions, tokens, operation tree and errors the parser produces. The model and ctx are static
 * and shared, so the variable test uses a child ValidationContext instead of changing ctx. parse
 * asserts that the partition texts, joined again, give back the input exactly, whitespace and
 * newlines included. real drops whitespace and newline partitions so that indexes count only
 * meaningful tokens, and kinds maps those to their tokens. NavRuleManager, base type clearing and
 * the undoable edit job are tested as well.
 */
package de.evbenia.model.ruleparsing.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.startup.environment.Environment;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules on a model of persons with orders.
 */
class RuleParsingTest {

	static ValidationContext ctx;
	static TypeDefinition person;

	@BeforeAll
	static void model() {
		Environment env = new Environment(null);
		MetaModelManager mmm = new MetaModelManager();
		// Only the meta model manager is registered, under the id "MetaModelManager", and no
		// component is initialized or started.
		env.components.put("MetaModelManager", mmm);
		person = new TypeDefinition();
		person.setName("Person");
		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		mmm.getMetaModel().addType(person);
		mmm.getMetaModel().addType(order);
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		// orders is to-many, which the filter, single() and range tests rely on.
		new PropertyDefinition(person, "orders", order).setToMany(true);
		new PropertyDefinition(order, "status", BaseTypeFactory.getStringType());
		new PropertyDefinition(order, "amount", BaseTypeFactory.getDecimalType());
		ctx = new ValidationContext(env);
	}

	/** Parses on Person; the partitions must give back the text. */
	static RuleChain parse(String text, ValidationContext ctx) {
		// scanAndParse returns a chain even for faulty text; errors are then read from the chain
		// or from single partitions.
		RuleChain chain = new Parser(ctx, person).scanAndParse(text);
		assertEquals(text, chain.getPartitionChain().stream().map(RulePartition::getText).collect(Collectors.joining()));
		return chain;
	}

	static List<RulePartition> real(RuleChain chain) {
		return chain.getPartitionChain().stream().filter(p -> p.token != Tokens.WS && p.token != Tokens.NL)
				.collect(Collectors.toList());
	}

	static List<Object> kinds(RuleChain chain) {
		return real(chain).stream().map(p -> p.token).collect(Collectors.toList());
	}

	@Test
	void pathThroughManager() {
		NavRuleManager mgr = new NavRuleManager(ctx);
		mgr.setBaseType(person);
		// The list is fetched before setText and checked afterwards, so the manager fills this
		// same list when it parses.
		List<RulePartition> partitions = mgr.getPartitions();
		mgr.setText("orders\n  . amount");
		assertFalse(mgr.hasError());
		// The path ends in the decimal amount, so the result type is the shared decimal base type.
		assertSame(BaseTypeFactory.getDecimalType(), mgr.getResultingType());
		assertEquals(List.of(NavRuleManager.RELATION, "nl-partition", "ws-partition", "dot-partition", "ws-partition",
				NavRuleManager.PROPERTY),
				partitions.stream().map(RulePartition::getColorName).collect(Collectors.toList()));
		// For saving, the space after the dot is dropped while the newline and indent stay:
		// "orders\n  . amount" becomes "orders\n  .amount".
		assertEquals("orders\n  .amount", mgr.getTextForSave());
	}

	@Test
	void filterWithComparisonAndTextAlternatives() {
		RuleChain chain = parse("orders[status = \"open|new\"].amount", ctx);
		assertNull(chain.getError());
		assertEquals(List.of(Tokens.NAME, Tokens.FILTER_OPEN, Tokens.NAME, Tokens.EQUALS, Tokens.TEXT,
				Tokens.FILTER_CLOSE, Tokens.DOT, Tokens.NAME), kinds(chain));
		// The first entry, orders, carries the filter, and the filter's top operation is an
		// equation.
		assertEquals(OperationPriorities.EQUATION, chain.entries.get(0).inFilter.operation.priority);
		RulePartition text = real(chain).get(4);
		// The text's proposalBase is the status partition on the other side of the =, and
		// "open|new" splits into two alternative texts.
		assertSame(real(chain).get(2), text.proposalBase);
		assertEquals(List.of("open", "new"), ((TextOperand) text.data).getTexts());
	}

	@Test
	void operatorPriorities() {
		RuleChain chain = parse("name = \"a\" | 1 + 2 = 3", ctx);
		assertNull(chain.getError());
		// | binds weakest. The right side 1 + 2 = 3 is an equation whose left side is the
		// addition, and the whole rule is boolean.
		assertEquals(OperationPriorities.ALTERNATIVE, chain.operation.priority);
		RuleOperation right = (RuleOperation) chain.operation.entries.get(1);
		assertEquals(OperationPriorities.EQUATION, right.priority);
		assertEquals(OperationPriorities.ADDITION, ((RuleOperation) right.entries.get(0)).priority);
		assertTrue(chain.operation.getAnalyzed().isBooleanType());
	}

	@Test
	void rangeOfNumbers() {
		RuleChain chain = parse("orders[amount = 1..2.5]", ctx);
		assertNull(chain.getError());
		// In 1..2.5, 1 is a NUMBER, .. a RANGE and 2.5 a DECIMAL.
		assertEquals(List.of(Tokens.NAME, Tokens.FILTER_OPEN, Tokens.NAME, Tokens.EQUALS, Tokens.NUMBER,
				Tokens.RANGE, Tokens.DECIMAL, Tokens.FILTER_CLOSE), kinds(chain));
	}

	@Test
	void functions() {
		assertNull(parse("orders.single().amount", ctx).getError());
		RuleChain chain = parse("unknown(1)", ctx);
		// An unknown function name marks its own partition, the first one, with
		// NOT_VALID_FUNCTION.
		assertEquals(ValidationError.NOT_VALID_FUNCTION, real(chain).get(0).error);
	}

	@Test
	void variable() {
		// limit lives only in the child context, and its rule text is the constant 5.
		ValidationContext local = new ValidationContext(ctx);
		VariableDefinition limit = new VariableDefinition("limit", local);
		limit.ruleMgr.setText("5");
		local.addVariable(limit);
		RuleChain chain = parse("orders[amount > limit]", local);
		assertNull(chain.getError());
		// findVariables returns exactly the one variable the filter uses.
		assertEquals(java.util.Set.of(limit), RuleAnalyser.findVariables(chain.operation.getAnalyzed()));
	}

	@Test
	void invalidRules() {
		// name is a string, so .orders after it is no valid element name. The error is set on the
		// chain and on orders, the third real partition after name and the dot.
		RuleChain chain = parse("name.orders", ctx);
		assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, chain.getError());
		assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, real(chain).get(2).error);
		assertTrue(new Parser(ctx, person).parseAndTest("name.orders").hasErrors());
		// A minus may not stand before the text property name. In "name =" the missing right
		// operand is marked on the = partition.
		assertEquals(ValidationError.NOT_ALLOWED_UNARY_OPERATOR, real(parse("-name", ctx)).get(0).error);
		assertEquals(ValidationError.MISSING_OPERAND, real(parse("name =", ctx)).get(1).error);
	}

	@Test
	void bracketPairing() {
		// An unclosed ( is marked on itself, and so is a stray ] at index 1.
		assertEquals(ValidationError.MISSING_BRACKET, real(parse("(name", ctx)).get(0).error);
		assertEquals(ValidationError.UNMATCHED_BRACKET, real(parse("name ]", ctx)).get(1).error);
		// Real partitions: orders, [, status, =, (, "x", ]. The ( at index 4 lacks its ), while
		// the [ at index 1 is matched by the ] and has no error.
		List<RulePartition> parts = real(parse("orders[status = (\"x\"]", ctx));
		assertEquals(ValidationError.MISSING_BRACKET, parts.get(4).error);
		assertNull(parts.get(1).error);
		// The unclosed quote is marked on the text partition, index 2.
		assertEquals(ValidationError.UNCLOSED_TEXT, real(parse("name = \"x", ctx)).get(2).error);
	}

	@Test
	void noTypeNameClearsTheBaseType() {
		NavRuleManager mgr = new NavRuleManager(ctx);
		mgr.setBaseType(person);
		// setBaseType with null and true returns true and leaves the manager without a base type.
		assertTrue(mgr.setBaseType(null, true));
		assertNull(mgr.getBaseType());
	}

	@Test
	void editJobUndoesAndRedoes() {
		UndoManager undo = new UndoManager();
		NavRuleManager mgr = new NavRuleManager(ctx);
		// The facade returns the test's own UndoManager, so the job's step is recorded where the
		// test undoes and redoes it.
		IRuleFacade facade = new IRuleFacade.RuleFacade(mgr) {
			@Override
			public UndoManager getUndoManager() {
				return undo;
			}
		};
		mgr.setText("orders.amount");
		JobContext jc = new JobContext(facade);
		jc.params = "name";
		jc.queue = true;
		EditNavRuleJob.COMMAND.execute(jc);
		undo.undo();
		assertEquals("name", mgr.getText());
		undo.redo();
		assertEquals("orders.amount", mgr.getText());
	}
}
