/*
 * Tests the metamodel editor controller on a new repository in a temporary instance area. Edits
 * are made as the editor makes them, as jobs run with the controller as element manager, and only
 * implementChanges carries them into the metamodel. The cases are a created, renamed type with a
 * new property, a retyped property whose stored values are converted, a relation from a new type,
 * and the history still recording data changes after a save that fails.
 */
package de.evbenia.model.ui.metamodel.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.commands.jobs.SetValueJob.SetValueContext;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.history.entities.transactions.ImportTransaction;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ui.ModelApplicationComponent;
import de.evbenia.model.ui.PropertyChangeEvent;
import de.evbenia.model.ui.TypeChangeEvent;
import de.evbenia.model.ui.transactions.CreateNewMMTypeTransaction;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.persistence.process.RepositoriesManager;

import java.nio.file.Path;

import javafx.beans.property.Property;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaModelTypeEditingTest {

	@TempDir
	Path area;

	private MMEditorController controller;
	private MetaModelManager mmm;

	@BeforeEach
	void openRepository() {
		System.setProperty(InstallDirStructurePolicy.INSTANCE_AREA_SETTING, area.toString());
		StartUpManager sum = StartUpManager.getDefault();
		// The StartUpManager is a shared default instance, so its environment and repositories
		// manager are reset before a repository is selected, and the components looked up below
		// belong to this test's repository.
		sum.environment.set(null);
		sum.repositoriesMgr.set(new RepositoriesManager());
		sum.selectRepository("repo", true);
		Environment env = sum.getEnv();
		mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		controller = ((ModelApplicationComponent) env.getComponent(ModelApplicationComponent.class.getSimpleName())).getMMEditorController();
	}

	/** An edit as the type dialog makes it: a SetValueJob on the facade, recorded by the controller. */
	private <T> void edit(Object facade, Property<T> prop, T value, II18nMsg key) {
		SetValueContext<T> ctx = new SetValueContext<>(facade);
		ctx.prop = prop;
		ctx.value = value;
		ctx.msg = new I18NMessage(key, value);
		// With the controller in the context's properties, the job finds it as the element manager
		// of the edit.
		ctx.properties.put(IElementManager.class, controller);
		SetValueJob.COMMAND.execute(ctx);
	}

	private TypeFacade createType(String name) {
		JobContext ctx = new JobContext(null);
		ctx.properties.put(IElementManager.class, controller);
		ctx.params = name;
		CreateNewMMTypeTransaction.COMMAND.execute(ctx);
		return controller.allTypes.peek();
	}

	@Test
	void typeCreatedRenamedAndGivenAPropertyIsApplied() {
		TypeFacade type = createType("order");
		edit(type, type.name, "purchase", TypeChangeEvent.nameChanged);
		// The property list's new element is the empty entry the dialog offers; naming it and
		// setting its type makes it a property.
		PropertyFacade prop = type.props.getNewElement();
		edit(prop, prop.name, "amount", PropertyChangeEvent.nameChanged);
		edit(prop, prop.targetType, BaseTypeFactory.getIntegerType(), PropertyChangeEvent.typeChanged);
		// The type was created as "order" and renamed "purchase", yet it is looked up as
		// "Purchase": the name reaches the metamodel with a capital first letter, and not before
		// implementChanges.
		assertNull(mmm.getMetaModel().getType("Purchase"));

		controller.implementChanges(null);

		TypeDefinition td = mmm.getMetaModel().getType("Purchase");
		// The definitions built while editing are the ones put into the metamodel, not copies of
		// them.
		assertSame(type.td, td);
		assertSame(BaseTypeFactory.getIntegerType(), td.getPropDef("amount").getType());
		assertSame(prop.pd, td.getPropDef("amount"));
		assertFalse(controller.hasUndoTransactions());
	}

	@Test
	void retypedPropertyConvertsTheValuesOfTheElements() throws Exception {
		TypeDefinition td = new TypeDefinition();
		td.setName("Item");
		mmm.getMetaModel().addType(td);
		PropertyDefinition pd = new PropertyDefinition(td, "count", BaseTypeFactory.getStringType());
		ModelKernelManager kmgr = (ModelKernelManager) controller.env.getComponent("KernelManager");
		TypedElement te = kmgr.getTypeManager(td).newElement();
		PropertyHandler.setFieldEntry(te, pd, BaseTypeFactory.getStringType().adaptValue("12"));
		// The type, property and element were added directly to the metamodel and kernel, so
		// refresh lets the controller build facades for them before getTypeFacade is asked.
		controller.refresh();

		PropertyFacade prop = controller.getTypeFacade(td).getPropFacade("count");
		edit(prop, prop.targetType, BaseTypeFactory.getIntegerType(), PropertyChangeEvent.typeChanged);
		controller.implementChanges(null);

		assertSame(BaseTypeFactory.getIntegerType(), pd.getType());
		// After retyping to integer, the element's stored string "12" reads as the integer 12.
		assertEquals(BaseTypeFactory.getIntegerType().adaptValue(12).getValue(), te.getValueIfExist(pd).getValue());
	}

	@Test
	void relationOfANewTypeIsApplied() {
		TypeFacade base = controller.allTypes.get(0);
		TypeFacade type = createType("Customer");
		RelationFacade rel = type.createNewRelation(base);
		// A second relation between the same two types is refused and gives null.
		assertNull(type.createNewRelation(base));

		controller.implementChanges(null);

		// the base type refers to one element of the new type, which refers to many of the base
		assertSame(base.td, rel.pd1.getOwner());
		assertSame(type.td, rel.pd2.getOwner());
		// The base type's end is named after the new type with a lower-case first letter:
		// "Customer" gives "customer".
		assertSame(rel.pd1, base.td.getPropDef("customer"));
		assertSame(rel.pd1, rel.pd2.reverse);
		assertFalse(rel.pd1.isToMany());
		assertTrue(rel.pd2.isToMany());
	}

	@Test
	void dataChangesAreFollowedAgainAfterAFailedSave() {
		TypeFacade base = controller.allTypes.get(0);
		createType("Customer").createNewRelation(base);
		// a new property of the base type takes the name of the new relation's end there
		PropertyFacade prop = base.props.getNewElement();
		edit(prop, prop.name, "customer", PropertyChangeEvent.nameChanged);
		// The new property named "customer" clashes with the relation end the base type gets, so
		// applying the changes fails with an InternalError.
		assertThrows(InternalError.class, () -> controller.implementChanges(null));

		// Even after the failed save, an element created while an import transaction is open must
		// add operations to that transaction.
		ModelHistoryManager hmgr = (ModelHistoryManager) controller.env.getComponent("HistoryManager");
		ImportTransaction tr = new ImportTransaction();
		hmgr.addTransaction(tr);
		((ModelKernelManager) controller.env.getComponent("KernelManager")).getTypeManager(base.td).newElement();
		hmgr.commitTransaction();
		assertTrue(tr.hasOperations());
	}
}
