package de.evbenia.forms.ui.config.control;

import de.evbenia.forms.ui.config.control.facades.RuledNodeFacade;
import de.evbenia.forms.ui.config.sb.fxom.FXOMDocument;
import de.evbenia.forms.ui.config.sb.fxom.FXOMInstance;
import de.evbenia.forms.ui.config.sb.fxom.FXOMObject;
import de.evbenia.forms.ui.config.sb.fxom.FXOMPropertyT;
import de.evbenia.forms.ui.config.sb.fxom.NavRuleStateBackup;
import de.evbenia.forms.ui.config.sb.metadata.property.value.NavRulePropertyMetadata;
import de.evbenia.forms.ui.controls.IRuleBasedNode;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.scene.Node;

/**
 * Controller of one form in the designer. The form description is the designer's document,
 * whose rule-based nodes keep their rules in the nav rule property.
 */
public class FormConfigController {

	/**
	 * The document of the form.
	 */
	private final FXOMDocument document;

	/**
	 * The rule context of the form; the root facades use it, their children follow them.
	 */
	private final ValidationContext ctx;

	/**
	 * Builds the facades of the form's rule-based nodes.
	 * @param document - the form's document
	 * @param ctx - the rule context of the form
	 */
	public FormConfigController(final FXOMDocument document, final ValidationContext ctx) {
		this.document = document;
		this.ctx = ctx;
		restoreRuleStates(new NavRuleStateBackup(document));
	}

	/**
	 * Restores the facades after the document was (re)built and connects each root facade
	 * with this controller and the form's rule context.
	 * @param backup - the rule states taken before the rebuild
	 */
	public void restoreRuleStates(final NavRuleStateBackup backup) {
		backup.restore();
		forEachFacade((instance, facade) -> {
			if (facade.parent == null) {
				facade.controller = this;
				facade.getRuleManager().ctx.set(ctx);
			}
		});
	}

	/**
	 * Writes the rule of each facade into the nav rule property of its node.
	 */
	public void persistFormDescription() {
		forEachFacade((instance, facade) -> ((FXOMPropertyT) instance.getProperties()
				.get(NavRulePropertyMetadata.NAME)).setValue(facade.getTextForSave()));
	}

	private void forEachFacade(final BiConsumer<FXOMInstance, RuledNodeFacade> action) {
		List<FXOMObject> objects = new ArrayList<FXOMObject>();
		if (document.getFxomRoot() != null) {
			objects.add(document.getFxomRoot());
		}
		while (!objects.isEmpty()) {
			FXOMObject o = objects.remove(0);
			if (o instanceof FXOMInstance && o.getSceneGraphObject() instanceof IRuleBasedNode) {
				action.accept((FXOMInstance) o, (RuledNodeFacade)
						((Node) o.getSceneGraphObject()).getProperties().get(RuledNodeFacade.class));
			}
			objects.addAll(o.getChildObjects());
		}
	}
}
