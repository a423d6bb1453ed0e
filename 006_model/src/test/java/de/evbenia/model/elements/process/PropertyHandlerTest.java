/*
 * Unit tests of PropertyHandler on a small person and car model built without a repository:
 * reverse relations, a unique mandatory value, and type checks on relation properties.
 */
package de.evbenia.model.elements.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

class PropertyHandlerTest {

	/**
	 * JUnit creates a new instance for each test method by default, so every test gets its own
	 * types, properties and elements, and the name.unique set in one test does not carry over to
	 * another.
	 */
	final TypeDefinition person = new TypeDefinition();
	final TypeDefinition car = new TypeDefinition();
	final PropertyDefinition name = new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
	final PropertyDefinition cars = new PropertyDefinition(person, "cars", car);
	final PropertyDefinition owner = new PropertyDefinition(car, "owner", person);
	final TypeManager people = new TypeManager(person);
	final TypedElement ann = people.newElement();
	final TypedElement bob = people.newElement();

	/**
	 * cars is the to-many side and owner the single-valued side; each is set as the other's
	 * reverse.
	 */
	PropertyHandlerTest() {
		cars.setToMany(true);
		cars.reverse = owner;
		owner.reverse = cars;
	}

	@Test
	void aSingleValuedSideGivesUpItsFormerPartner() throws Exception {
		TypedElement c = new TypeManager(car).newElement();
		PropertyHandler.setFieldEntry(c, owner, ann);
		assertEquals(List.of(c), PropertyHandler.getRelatedAsList(ann, cars));
		// Bob taking c must drop c from Ann's cars, because owner holds one person only.
		PropertyHandler.setFieldEntry(bob, cars, c);
		assertEquals(List.of(), PropertyHandler.getRelatedAsList(ann, cars));
		assertEquals(List.of(bob), PropertyHandler.getRelatedAsList(c, owner));
		PropertyHandler.unrelate(bob, cars, c);
		assertEquals(List.of(), PropertyHandler.getRelatedAsList(c, owner));
	}

	@Test
	void aUniqueMandatoryValueIsRequiredAndNotTaken() throws Exception {
		name.unique = PropertyDefinition.UNIQUE_MANDATORY;
		PropertyHandler.setFieldEntry(ann, name, new StringElement("Ann"));
		// A second element with the same value and an empty value are both refused, and Ann keeps
		// her value after the failed attempts.
		assertThrows(EvaluationException.class, () -> PropertyHandler.setFieldEntry(bob, name, new StringElement("Ann")));
		assertThrows(EvaluationException.class, () -> PropertyHandler.setFieldEntry(ann, name, new StringElement("")));
		assertEquals(new StringElement("Ann"), ann.getProperty(name));
	}

	@Test
	void relationsTakeElementsOnly() {
		// Relation properties accept elements only, and reading an attribute property as a
		// relation is refused.
		assertThrows(InvalidArgumentException.class, () -> PropertyHandler.setFieldEntry(ann, cars, new StringElement("x")));
		assertThrows(InvalidArgumentException.class, () -> PropertyHandler.getRelatedAsList(ann, name));
	}
}
