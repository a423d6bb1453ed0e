/*
 * Saves a meta model into a repository in a JUnit temp directory and loads it again in a new
 * Environment to check what comes back. open points the instance area at the temp directory and
 * registers a persistor, a meta model manager and a kernel manager. It then initializes all of
 * them in one pass and starts all of them in a second pass, so each call gives a new manager
 * reading the same "repo". Tests that edit the meta model directly set dirtyRegistered before
 * save. The tests cover ids, the order of types and properties, host types, reverse relations,
 * property flags, controlled path types, replacement by a later save and the first type of a new
 * repository.
 */
package de.evbenia.model.metamodel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.policies.RepositoryPolicy;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaModelPersistenceTest {

	@TempDir
	Path area;

	private Environment env;

	/** Opens the repository with a persistor, a meta model manager and a kernel manager. */
	private MetaModelManager open() throws Exception {
		// The system property puts the repository under the temp directory, which JUnit removes
		// after the test.
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		env = new Environment(new RepositoryPolicy("repo"));
		// Every component is registered before the first initialize, and every one is initialized
		// before the first start.
		for (IApplicationComponent c : List.of(new RepositoryPersistor(), new MetaModelManager(), new ModelKernelManager()))
			env.components.put(c.getId(), c);
		for (IApplicationComponent c : env.components.values())
			c.initialize(env);
		for (IApplicationComponent c : env.components.values())
			c.start();
		return (MetaModelManager) env.getComponent("MetaModelManager");
	}

	private void save() {
		((RepositoryPersistor) env.getComponent("RepositoryPersistor")).doSaveData(null);
	}

	private static TypeDefinition type(MetaModelManager mmm, String name) {
		TypeDefinition td = new TypeDefinition();
		td.setName(name);
		mmm.getMetaModel().addType(td);
		return td;
	}

	private static List<String> names(List<?> list) {
		// The list may mix types and properties; anything that is not a TypeDefinition is cast to
		// PropertyDefinition.
		return list.stream().map(o -> o instanceof TypeDefinition td ? td.getName() : ((PropertyDefinition) o).getName())
				.collect(Collectors.toList());
	}

	@Test
	void savedMetaModelIsLoadedBack() throws Exception {
		MetaModelManager mmm = open();
		// a new repository starts with a first type, which these tests don't use
		mmm.getMetaModel().removeUserType(mmm.getMetaModel().types.get(0));
		TypeDefinition person = type(mmm, "Person");
		TypeDefinition car = type(mmm, "Car");
		// Car is hosted by Person; after loading, car2.hostType must be the loaded Person
		// instance.
		car.hostType = person;
		PropertyDefinition cars = new PropertyDefinition(person, "cars", car);
		PropertyDefinition owner = new PropertyDefinition(car, "owner", person);
		// The reverse links are set both ways by hand and must come back linked both ways.
		cars.reverse = owner;
		owner.reverse = cars;
		cars.setToMany(true);
		// These definitions get no local variable and are found again after loading through their
		// owner by name.
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType()).unique = PropertyDefinition.UNIQUE_MANDATORY;
		new PropertyDefinition(car, "power", BaseTypeFactory.getIntegerType()).copy = false;
		// code starts without a type and then gets a ControlledPathTypeDefinition built on itself.
		// Its values hold the path text "owner.name".
		PropertyDefinition code = new PropertyDefinition(car, "code", null);
		code.setType(new ControlledPathTypeDefinition(code));
		code.setValues("owner.name");
		mmm.dirtyRegistered = true;
		save();

		MetaModelManager loaded = open();
		// The second open reads the saved repository, so isNew is false.
		assertFalse(loaded.isNew);
		assertEquals(List.of("Person", "Car"), names(loaded.getMetaModel().types));
		TypeDefinition person2 = loaded.getUserType("Person");
		TypeDefinition car2 = loaded.getUserType("Car");
		// Ids survive saving and loading, so the loaded Person has the first one's id.
		assertEquals(person.id, person2.id);
		assertSame(person2, car2.hostType);
		// Properties load in creation order: cars and name on Person; owner, power and code on
		// Car.
		assertEquals(List.of("cars", "name"), names(person2.propDefs));
		assertEquals(List.of("owner", "power", "code"), names(car2.propDefs));
		PropertyDefinition cars2 = person2.getPropDef("cars");
		assertTrue(cars2.isToMany());
		assertSame(car2, cars2.getType());
		assertSame(car2.getPropDef("owner"), cars2.reverse);
		assertSame(cars2, cars2.reverse.reverse);
		// A base type is loaded as the same shared instance BaseTypeFactory returns.
		assertSame(BaseTypeFactory.getStringType(), person2.getPropDef("name").getType());
		assertEquals(PropertyDefinition.UNIQUE_MANDATORY, person2.getPropDef("name").unique);
		assertFalse(car2.getPropDef("power").copy);
		assertTrue(car2.getPropDef("code").getType() instanceof ControlledPathTypeDefinition);
		assertEquals("owner.name", car2.getPropDef("code").getValues());
	}

	@Test
	void laterSaveReplacesTheEarlierMetaModel() throws Exception {
		MetaModelManager mmm = open();
		mmm.getMetaModel().removeUserType(mmm.getMetaModel().types.get(0));
		type(mmm, "Person");
		TypeDefinition car = type(mmm, "Car");
		mmm.dirtyRegistered = true;
		save();
		// The second save follows the removal of Person and the renaming of Car. Only Auto is
		// loaded, and it keeps Car's id.
		mmm.getMetaModel().removeUserType(mmm.getUserType("Person"));
		car.setName("Auto");
		mmm.dirtyRegistered = true;
		save();

		MetaModelManager loaded = open();
		assertEquals(List.of("Auto"), names(loaded.getMetaModel().types));
		assertEquals(car.id, loaded.getUserType("Auto").id);
	}

	@Test
	void firstTypeOfANewRepositoryIsSaved() throws Exception {
		MetaModelManager mmm = open();
		assertTrue(mmm.isNew);
		// createInitialType is called twice before the save. After loading, getSingleType gives a
		// type with the initial name and three simple properties, the third a string.
		mmm.createInitialType();
		mmm.createInitialType();
		mmm.createInitialProps();
		save();

		TypeDefinition td = open().getSingleType();
		assertEquals(MetaModelManager.getInitialTypeName(), td.getName());
		assertEquals(3, td.getSimpleProperties().size());
		assertSame(BaseTypeFactory.getStringType(), td.propDefs.get(2).getType());
	}
}
