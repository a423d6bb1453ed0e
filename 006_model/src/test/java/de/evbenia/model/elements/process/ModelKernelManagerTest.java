/*
 * Checks that elements and their relations survive a save and a reopen of a repository: it builds
 * two related types, creates and deletes elements while recording notifier events, saves, reopens
 * the same area and compares the loaded elements with the ones created.
 */
package de.evbenia.model.elements.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.notification.Notifier;
import de.evbenia.model.TestRepository;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.events.ElementCreatedEvent;
import de.evbenia.model.elements.process.events.ElementDeletedEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelKernelManagerTest {

	@TempDir
	Path area;

	@Test
	void elementsAndRelationsAreSavedAndLoadedBack() throws Exception {
		Environment env = TestRepository.open(area, "repo", true);
		TypeDefinition person = TestRepository.newType(env, "Person");
		TypeDefinition order = TestRepository.newType(env, "Order");
		PropertyDefinition name = new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		PropertyDefinition amount = new PropertyDefinition(order, "amount", BaseTypeFactory.getDecimalType());
		// Person.orders, made to-many below, and Order.customer are set as each other's reverse,
		// so setting either side also sets the other; the assertions on o1 and o2 depend on this.
		PropertyDefinition orders = new PropertyDefinition(person, "orders", order);
		PropertyDefinition customer = new PropertyDefinition(order, "customer", person);
		orders.setToMany(true);
		orders.reverse = customer;
		customer.reverse = orders;

		List<Object> events = new ArrayList<>();
		// Records the data of every notification until the listener is removed, which happens
		// before the save, so events of saving and reopening are not counted.
		Notifier.addListener(this, e -> events.add(e.getData()));
		ModelKernelManager kernel = (ModelKernelManager) env.getComponent("KernelManager");
		TypedElement ann = kernel.getTypeManager(person).newElement();
		TypedElement o1 = kernel.getTypeManager(order).newElement();
		TypedElement o2 = kernel.getTypeManager(order).newElement();
		TypedElement o3 = kernel.getTypeManager(order).newElement();
		PropertyHandler.setFieldEntry(ann, name, new StringElement("Ann"));
		PropertyHandler.setFieldEntry(o1, amount, new DecimalElement(2.5));
		PropertyHandler.setFieldEntry(o1, customer, ann);
		PropertyHandler.setFieldEntry(ann, orders, o2);
		kernel.getTypeManager(order).deleteElement(o3);
		Notifier.removeListener(this);
		// One person and three orders give the 4 created events; deleting o3 must give exactly one
		// deleted event, and it must be for o3.
		assertEquals(4, events.stream().filter(e -> e instanceof ElementCreatedEvent).count());
		assertEquals(List.of(o3), events.stream().filter(e -> e instanceof ElementDeletedEvent).map(e -> ((ElementDeletedEvent) e).element).collect(Collectors.toList()));
		// o2 was linked only from Ann's side through orders, so its customer can only come from
		// the reverse property.
		assertSame(ann, PropertyHandler.getRelatedAsList(o2, customer).get(0));

		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).doSaveData(null);

		// Reopens the same area with isNew false; the types are then looked up by name, because
		// the earlier TypeDefinition objects come from the first environment.
		env = TestRepository.open(area, "repo", false);
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		person = mmm.getUserType("Person");
		order = mmm.getUserType("Order");
		kernel = (ModelKernelManager) env.getComponent("KernelManager");
		TypedElement[] people = kernel.getTypeManager(person).getElements();
		TypedElement[] loaded = kernel.getTypeManager(order).getElements();
		assertEquals(1, people.length);
		assertEquals("Ann", ((IElement) people[0].getProperty(person.getPropDef("name"))).getStringValue());
		// Only o1 and o2 come back, in that order and with their keys; o3 stays deleted.
		assertEquals(List.of(o1.pk, o2.pk), Arrays.stream(loaded).map(te -> te.pk).collect(Collectors.toList()));
		assertEquals(2.5, ((IElement) loaded[0].getProperty(order.getPropDef("amount"))).getNumberValue());
		// Both loaded orders are related to Ann, though o1 was linked through customer and o2
		// through orders.
		assertEquals(Arrays.asList(loaded), PropertyHandler.getRelatedAsList(people[0], person.getPropDef("orders")));
		assertSame(people[0], PropertyHandler.getRelatedAsList(loaded[1], order.getPropDef("customer")).get(0));
		// the key of the deleted element is not given again
		assertTrue(kernel.getTypeManager(order).newElement().pk > o3.pk);
	}
}
