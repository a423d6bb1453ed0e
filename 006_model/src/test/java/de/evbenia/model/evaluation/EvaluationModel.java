/*
 * Builds a small in-memory model for the evaluation tests: an Environment holding meta model,
 * kernel, history and element-editing components, the types Person and Order with their
 * properties, and elements created through the kernel's type manager. The constructor registers
 * every component before initializing any of them. It then defines types and properties, and only
 * after that creates elements and links the orders. parse turns rule text into an operand for a
 * base type, and eval runs a rule from Person on a start element and returns the text of each
 * result. vctx and ctx are shared by all calls on one instance, so a variable added to vctx is
 * seen by later parse and eval calls.
 */
package de.evbenia.model.evaluation;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A small model: Anna with the orders "open" (10) and "done" (5.5), and Bob without orders.
 */
public class EvaluationModel {

	public final Environment env = new Environment(null);
	public final TypeDefinition person = new TypeDefinition();
	public final TypeDefinition order = new TypeDefinition();
	public final PropertyDefinition name, orders, status, amount;
	public final ValidationContext vctx;
	public final EvaluationContext ctx;
	public final TypedElement anna, bob;

	public EvaluationModel() throws Exception {
		MetaModelManager mmm = new MetaModelManager();
		// All components go into the map in this loop, and initialize runs in a separate pass
		// afterwards, so every component is already registered when any of them is initialized.
		for (IApplicationComponent c : new IApplicationComponent[] { mmm, new ModelKernelManager(),
				new ModelHistoryManager(), new ElementEditingManager() })
			env.components.put(c.getId(), c);
		env.components.values().forEach(c -> c.initialize(env));
		person.setName("Person");
		order.setName("Order");
		mmm.getMetaModel().addType(person);
		mmm.getMetaModel().addType(order);
		name = new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		orders = new PropertyDefinition(person, "orders", order);
		// orders is to-many, so Anna can hold both orders added below, and the tests read them
		// back in the order they were added.
		orders.setToMany(true);
		status = new PropertyDefinition(order, "status", BaseTypeFactory.getStringType());
		amount = new PropertyDefinition(order, "amount", BaseTypeFactory.getDecimalType());
		vctx = new ValidationContext(env);
		// The evaluation context has no parent and validates against vctx.
		ctx = new EvaluationContext(null, vctx);
		anna = newElement(person, name, "Anna");
		bob = newElement(person, name, "Bob");
		// Order matters: "open" is added before "done", so orders[2] is the done order with 5.5.
		// addOrder always attaches to anna, which leaves bob without orders.
		addOrder("open", 10);
		addOrder("done", 5.5);
	}

	public TypedElement newElement(TypeDefinition td, PropertyDefinition pd, String value) throws Exception {
		// The element belongs to td's type manager, which is what getTypeManager().isDeleted
		// checks in the tests.
		TypedElement te = ((ModelKernelManager) env.getComponent("KernelManager")).getTypeManager(td).newElement();
		// The value is always a StringElement, so this helper suits only string properties;
		// addOrder sets the decimal amount with a separate call.
		PropertyHandler.setFieldEntry(te, pd, new StringElement(value));
		return te;
	}

	private void addOrder(String state, double value) throws Exception {
		TypedElement o = newElement(order, status, state);
		PropertyHandler.setFieldEntry(o, amount, new DecimalElement(value));
		// Each call on the to-many orders property adds o after the earlier orders, giving Anna
		// the list open, done.
		PropertyHandler.setFieldEntry(anna, orders, o);
	}

	public IOperand parse(TypeDefinition base, String rule) {
		// Rules that begin with a type name are parsed with a null base, as EvaluatorTest does for
		// Person[...].
		return new Parser(vctx, base).parseAndTest(rule).getCorrectPath();
	}

	/** The texts of the results of the rule on Person for the element. */
	public List<String> eval(IElement start, String rule) throws Exception {
		// The rule is always parsed on Person, even when start is null as with
		// allElements(Person). For example, "orders.amount" on anna gives ["10", "5.5"].
		return Evaluator.evaluateElement(start, parse(person, rule), ctx).stream().map(IElement::getStringValue)
				.collect(Collectors.toList());
	}
}
