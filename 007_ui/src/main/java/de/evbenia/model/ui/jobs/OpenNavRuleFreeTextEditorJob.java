package de.evbenia.model.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.model.ui.rule.view.NavRuleEditor;
import de.evbenia.model.ui.rule.view.NavRuleField;

import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * This {@link Job} opens the free text editor for rule editing.
 * The {@link NavRuleField} is found from a {@link NavRuleEditor} or a
 * {@link NavRuleField} presenter in the anchor's hierarchy. The proposal dialog
 * and an open nav rule editor are closed before the free text editor is shown.
 */
public class OpenNavRuleFreeTextEditorJob extends Job {
	
	public static final CommandType COMMAND = new CommandType(OpenNavRuleFreeTextEditorJob.class);
	
	/*
	 * Inherited javadoc.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		
		// find IPresenter in putative owner hierarchy
		Node node = ctx.anchor;
		Region ownerNode = null;
		NavRuleField<?> field;
		
		// The anchor may sit inside an open nav rule editor or directly in a field. Each case
		// gives a different owner node to position the editor against.
		Object object = PropertyUtil.findPropertyValue(node, IPresenter.class);
		if ( object instanceof NavRuleEditor ) {
			NavRuleEditor editor = (NavRuleEditor) object;
			field = editor.field;
			ownerNode = editor.getOwnerNode();
		} else if ( object instanceof NavRuleField ) {
			field = (NavRuleField<?>) object;
			ownerNode = field.getRegion();
		} else field = null;
		
		// If no editor or field is found, nothing is opened.
		if ( field != null ) {
			FreeTextEditor editor = new FreeTextEditor();
			field.freeTextEditor = editor;
			// Only String results are applied, and surrounding whitespace is trimmed first.
			editor.setOnCommit( text -> {
				if (text instanceof String) {
					field.getController().applyText(((String)text).trim());
				}
			});
			editor.setOnHide(v -> field.disposeController());
			// getDialog creates the proposal dialog if it does not exist yet, so this call never
			// fails on a missing dialog.
			OpenNavRuleProposalDialogJob.getDialog().close();
			// The nav rule editor is closed before the free text editor is shown, so only one
			// editor is open for the field.
			if ( field.navRuleEditor != null ) {
				field.navRuleEditor.close(); 
			}
			editor.show(ownerNode, field.getController().getText(), ctx.clickedAt);
		}
	}

}
