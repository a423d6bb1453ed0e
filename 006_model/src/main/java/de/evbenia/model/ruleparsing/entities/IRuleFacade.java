/*
 * Provides a UI-facing view of a rule held by a NavRuleManager: its text in several forms, its
 * error state, its parsed path and edit settings. Nearly every default method fetches the manager
 * through getRuleManager and delegates to it, so implementers only need to supply that manager and
 * the undo manager. The nested RuleFacade is a base for such facades: it stores a fixed manager
 * and subscribes to it as a change listener.
 */
package de.evbenia.model.ruleparsing.entities;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;

public interface IRuleFacade {

	NavRuleManager getRuleManager();

	public static abstract class RuleFacade implements IRuleFacade, IChangeListener {

		private NavRuleManager mgr;

		/**
		 * The manager must not be null, because the constructor registers this facade as a
		 * listener on it right away.
		 */
		public RuleFacade(NavRuleManager mgr) {
			this.mgr = mgr;
			mgr.addListener(this);
		}

		@Override
		public NavRuleManager getRuleManager() {
			return mgr;
		}

		@Override
		public void applyEdit(String old, String current) {
		}
		
		@Override
		public UndoManager getUndoManager() {
			return null;
		}
		
	}

	UndoManager getUndoManager();

	/**
	 * Returns false when there is no manager, so a facade without a rule counts as error-free.
	 */
	default boolean hasErrors() {
		NavRuleManager mgr = getRuleManager();

		if (mgr != null && mgr.hasError())
			return true;

		return false;
	}

	/**
	 * Unlike the text getters below, this method and errorProperty have no null check, so they
	 * need a manager to be present.
	 */
	default StringProperty textProperty() {
		return getRuleManager().text;
	}

	default BooleanExpression errorProperty() {
		return getRuleManager().error();
	}

	default BooleanBinding editableProperty() {
		return null;
	}

	/**
	 * A missing binding means the rule is editable; only a binding that evaluates to false blocks
	 * editing.
	 */
	default boolean isEditable() {
		BooleanBinding editable = editableProperty();
		if (editable != null && !editable.get())
			return false;
		return true;
	}

	default boolean setEditEnabled(boolean editEnabled, boolean showErrorMessage) {
		return false;
	}

	/**
	 * Gives the one-line form of the rule text, or an empty string when there is no manager.
	 */
	default String getText() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getOneLineText() : "";
	}

	default String getTextAsIs() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getText() : "";
	}

	default String getTextForSave() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getTextForSave() : "";
	}

	default IOperand getPath() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getCorrectPath() : null;
	}

	default BooleanExpression enablement() {
		return null;
	}

	default void setBaseType(TypeDefinition td) {
		NavRuleManager mgr = getRuleManager();
		if (mgr != null)
			mgr.setBaseType(td);
	}

	default void setText(String text) {
		NavRuleManager mgr = getRuleManager();
		if (mgr != null)
			mgr.setInitialText(text);
	}

	/**
	 * Returns true only when a manager exists and its context's metamodel manager is flagged as
	 * new.
	 */
	default boolean useRuleTextEditor() {

		NavRuleManager mgr = getRuleManager();
		if (mgr != null) {
			if (mgr.getContext().getMmm().isNew)
				return true;
		}

		return false;
	}

	default List<? extends IRuleFacade> getSiblingList() {
		return null;
	}

	default CommandType getEditJobCommand() {
		return EditNavRuleJob.COMMAND;
	}

	default IOperand getRule() {
		return getPath();
	}

	default String getRuleText() {
		return getText();
	}

	/** Sets the rule to the path of a property; false if the facade takes none. */
	default boolean setPropertyDefinition(PropertyDefinition pd) {
		return false;
	}

	/** Sets the rule to a variable; false if the facade takes none. */
	default boolean setVariableDefinition(VariableDefinition var) {
		return false;
	}

}
