package de.evbenia.model.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ui.rule.view.NavRuleEditor;
import de.evbenia.model.ui.rule.view.NavRuleField;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.layout.Region;

/**
 * Opens an editor for the {@link NavRuleField} of the anchor node, unless editing
 * is disabled for the field.
 * <p>
 * If the facade of the field requests the rule text editor, it delegates to
 * {@link OpenNavRuleFreeTextEditorJob}. Otherwise a new {@link NavRuleEditor}
 * is created and shown.
 */
public class OpenNavRuleEditorJob extends Job {

	/**
	 * When a rule facade gives an enablement, the command is enabled only while that expression
	 * holds. This listener always returns true.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(OpenNavRuleEditorJob.class, (c,o) -> {
		JobContext ctx = (JobContext) c;
		if ( o instanceof IRuleFacade ) {
			BooleanExpression enablement = ((IRuleFacade) o).enablement();
			if ( enablement != null ) {
				ctx.enabled.add(enablement);
			}
		}
		return true;
	});

	@Override
	public synchronized void execute(JobContext ctx) {
		Region node = (Region) ctx.anchor;

		// The anchor must be a Region holding its NavRuleField under the IPresenter.class property
		// key.
		NavRuleField<?> field = (NavRuleField<?>) node.getProperties().get(IPresenter.class);
		
		if ( field.noEditing ) return;

		if ( field.facade.useRuleTextEditor() ) {
			OpenNavRuleFreeTextEditorJob.COMMAND.execute(ctx);
		} else {
			NavRuleEditor editor = new NavRuleEditor(field);
			// The editor is stored on the field before it is shown. This lets the apply and free
			// text jobs close it later.
			field.navRuleEditor = editor;
			editor.setOnHide(v -> { field.disposeController(); });
			editor.initialize(field.getController());
			editor.show(node, null, ctx.clickedAt);
		}
	}


}
