/*
 * Builds a designer document over a root VBox holding a rule-based label that holds, inside a
 * collection, another rule-based label, each with a nav rule property. A metamodel is registered
 * in an Environment, and a ValidationContext is made from it. The FormConfigController is created
 * last, because its constructor restores rule states and walks the finished tree. The static
 * helpers read back a node's facade from its node properties and the rule text from the nav rule
 * property.
 */
package de.evbenia.forms.ui.config.control;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;
import de.evbenia.forms.ui.config.sb.fxom.FXOMCollection;
import de.evbenia.forms.ui.config.sb.fxom.FXOMDocument;
import de.evbenia.forms.ui.config.sb.fxom.FXOMInstance;
import de.evbenia.forms.ui.config.sb.fxom.FXOMObject;
import de.evbenia.forms.ui.config.sb.fxom.FXOMPropertyT;
import de.evbenia.forms.ui.config.sb.metadata.property.value.NavRulePropertyMetadata;
import de.evbenia.forms.ui.controls.IRuleBasedNode;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.startup.environment.Environment;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A form for the tests: a pane holding the rule-based label "outer" (rule "Person"), which
 * holds, inside a collection, the rule-based label "inner" (rule "age"), over a metamodel with
 * the type Person (age: integer, name: text). The controller is opened on it.
 */
public class FormFixture {

	/**
	 * A rule-based control.
	 */
	public static class RuleLabel extends Label implements IRuleBasedNode {
		/**
		 * Set by initializeRuleNode.
		 */
		public RuledNodeFacade facade;

		@Override
		public Node getNavRuleNode() {
			// null makes the rule editor open at the label itself, which is a Region.
			return null;
		}

		@Override
		public void initializeRuleNode(final RuledNodeFacade facade) {
			this.facade = facade;
		}
	}

	/**
	 * Guards the one-time start; Platform.startup throws when the platform is already running.
	 */
	private static boolean started;

	public final FXOMDocument doc = new FXOMDocument();
	public final FXOMInstance outer;
	public final FXOMInstance inner;
	public final TypeDefinition person = new TypeDefinition();
	public final ValidationContext ctx;
	public final FormConfigController controller;

	public FormFixture() {
		startToolkit();
		outer = new FXOMInstance(doc, new RuleLabel());
		inner = new FXOMInstance(doc, new RuleLabel());
		// The VBox is not rule-based, so the controller's walk skips it but still descends into
		// its children.
		FXOMInstance root = new FXOMInstance(doc, new VBox());
		doc.setFxomRoot(root);
		root.addChildObject(outer);
		// The collection puts inner two levels below outer in the document; the walk reaches it
		// through the collection.
		FXOMCollection items = new FXOMCollection(doc, new ArrayList<Node>());
		outer.addChildObject(items);
		items.addChildObject(inner);
		// Each rule is added as the first property of its instance, under the name the controller
		// reads and writes.
		new FXOMPropertyT(doc, NavRulePropertyMetadata.NAME, "Person").addToParentInstance(0, outer);
		new FXOMPropertyT(doc, NavRulePropertyMetadata.NAME, "age").addToParentInstance(0, inner);

		MetaModelManager mmm = new MetaModelManager();
		person.setName("Person");
		mmm.getMetaModel().addType(person);
		new PropertyDefinition(person, "age", BaseTypeFactory.getIntegerType());
		new PropertyDefinition(person, "name", BaseTypeFactory.getStringType());
		// The metamodel manager is registered under "MetaModelManager" in the components of the
		// environment the context is built on.
		Environment env = new Environment(null);
		env.components.put("MetaModelManager", mmm);
		ctx = new ValidationContext(env);
		// Built last: the constructor restores facades and gives root facades this context, so the
		// document and context must be complete.
		controller = new FormConfigController(doc, ctx);
	}

	private static synchronized void startToolkit() {
		if (!started) {
			Platform.startup(() -> {});
			// Keeps the platform running when the last window closes.
			Platform.setImplicitExit(false);
			// Tells FXRunner that the toolkit is running.
			FXRunner.setStarted(true);
			started = true;
		}
	}

	/**
	 * The facade is stored in the node's properties under the RuledNodeFacade class, the same key
	 * the controller uses.
	 */
	public static RuledNodeFacade facade(final FXOMObject o) {
		return (RuledNodeFacade) ((Node) o.getSceneGraphObject()).getProperties().get(RuledNodeFacade.class);
	}

	public static String rule(final FXOMInstance o) {
		return ((FXOMPropertyT) o.getProperties().get(NavRulePropertyMetadata.NAME)).getValue();
	}
}
