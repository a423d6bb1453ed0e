/*
 * Tests id assignment and name adaptation on a MetaModelManager created without an environment.
 * The helper type registers a named type in the manager's meta model, so later names are checked
 * against it.
 */
package de.evbenia.model.metamodel.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MetaModelManagerTest {

	private final MetaModelManager mmm = new MetaModelManager();

	private TypeDefinition type(String name) {
		TypeDefinition td = new TypeDefinition();
		td.setName(name);
		mmm.getMetaModel().addType(td);
		return td;
	}

	@Test
	void idsAreAssignedOnceAndUnique() {
		List<TypeDefinition> types = List.of(type("A"), type("B"), type("C"));
		// Ids set before assignIds are kept: type B stays 7 and property x stays 5, while the
		// others get new ids.
		types.get(1).id = 7;
		PropertyDefinition kept = new PropertyDefinition(types.get(0), "x", BaseTypeFactory.getStringType());
		kept.id = 5;
		PropertyDefinition fresh = new PropertyDefinition(types.get(0), "y", BaseTypeFactory.getStringType());
		mmm.assignIds();

		assertEquals(7, types.get(1).id);
		Set<Integer> ids = new HashSet<>();
		for (TypeDefinition td : types) {
			// Type ids must lie in 1..254 and differ from one another.
			assertTrue(td.id >= 1 && td.id <= 254);
			ids.add(td.id);
		}
		assertEquals(3, ids.size());
		assertEquals(5, kept.id);
		// The new property id is neither 0 nor the kept 5.
		assertTrue(fresh.id != 0 && fresh.id != 5);
	}

	@Test
	void aFullIdRangeFailsInsteadOfHanging() {
		// Ids 1 to 254 are all taken, so New gets no free id. assignIds must throw
		// IllegalStateException, and the preemptive timeout fails the test if the call runs on
		// instead.
		for (int id = 1; id < 255; id++)
			type("T" + id).id = id;
		type("New");
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class, mmm::assignIds));
	}

	@Test
	void typeNamesAreCleanedAndNumbered() {
		// Spaces become underscores and the first letter is capitalized: "my car 2" becomes
		// "My_car_2".
		assertEquals("My_car_2", mmm.adaptTypeName("my car 2", null));
		TypeDefinition car = type("Car");
		// Renaming Car to "car" gives Car, since a type doesn't clash with itself. For a new type,
		// "car" capitalized is taken, so _#2 is added.
		assertEquals("Car", mmm.adaptTypeName("car", car));
		assertEquals("Car_#2", mmm.adaptTypeName("car", null));
		type("Car_#2");
		// Asking for the taken Car_#2 gives the next number, Car_#3, not a second suffix.
		assertEquals("Car_#3", mmm.adaptTypeName("Car_#2", null));
	}

	@Test
	void propertyNamesAvoidTypesAndSiblings() {
		TypeDefinition car = type("Car");
		PropertyDefinition name = new PropertyDefinition(car, "name", BaseTypeFactory.getStringType());
		// A property may take neither a type's name nor a sibling's, but the property itself keeps
		// its name.
		assertEquals("Car_#2", mmm.adaptPropertyName("Car", car, null));
		assertEquals("name_#2", mmm.adaptPropertyName("name", car, null));
		assertEquals("name", mmm.adaptPropertyName("name", car, name));
		// A name starting with a digit gets a leading #.
		assertTrue(MetaModelManager.adaptName("2nd").startsWith("#"));
	}
}
