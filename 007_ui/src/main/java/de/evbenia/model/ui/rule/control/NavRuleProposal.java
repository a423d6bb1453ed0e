package de.evbenia.model.ui.rule.control;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

/**
 * One entry of the rule proposals: the text it inserts into the rule, the token of that text and
 * the label shown in the lists. Proposals sort by their labels, ignoring case.
 */
public class NavRuleProposal implements Comparable<NavRuleProposal> {

	/** The text inserted into the rule. */
	public final String text;

	public final ITokens token;

	/** The function a {@link Tokens#FUNCTION} proposal stands for, otherwise null. */
	public final Functions function;

	private final String label;

	private NavRuleProposal(ITokens token, String text, String label, Functions function) {
		this.token = token;
		this.text = text;
		this.label = label;
		this.function = function;
	}

	public NavRuleProposal(Tokens t) {
		this(t, t.getText());
	}

	public NavRuleProposal(Tokens t, String label) {
		this(t, t.getText(), label, null);
	}

	public NavRuleProposal(TypeDefinition td, String name) {
		this(Tokens.NAME, name, name, null);
	}

	/**
	 * @param path the navigation from the base type to the owner of pd, e.g. "customer.address."
	 */
	public NavRuleProposal(PropertyDefinition pd, String path) {
		this(Tokens.NAME, path + pd.getName(), path + pd.getName(), null);
	}

	public NavRuleProposal(VariableDefinition var) {
		this(Tokens.NAME, var.getName(), var.getName(), null);
	}

	/**
	 * The text is the name with the opening bracket; the processor adds the closing one.
	 */
	public NavRuleProposal(Functions f) {
		this(Tokens.FUNCTION, f.getPartitionText(), f.getPartitionText() + Tokens.BRACKET_CLOSE.getText(), f);
	}

	/**
	 * A category of a filter function: its name after the opening quote; the processor adds the
	 * closing quote.
	 */
	public NavRuleProposal(FilterCategory cat) {
		this(Tokens.TEXT, "\"" + cat.name, cat.name, null);
	}

	/**
	 * A text value, inserted between quotes.
	 */
	public NavRuleProposal(String label) {
		this(Tokens.TEXT, label, label, null);
	}

	public NavRuleProposal(IElement value) {
		this(value.getStringValue());
	}

	/**
	 * @return the text of the list cells
	 */
	public Object label() {
		return label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int compareTo(NavRuleProposal o) {
		return label.compareToIgnoreCase(o.label);
	}

	/**
	 * A heading in the proposal tree; it inserts nothing.
	 */
	public static class Section extends NavRuleProposal {

		public Section(String title) {
			super(null, title, title, null);
		}

		/**
		 * The heading of a type reached by path from the base type.
		 */
		public Section(TypeDefinition td, String path) {
			this(path.isEmpty() ? td.getName() : td.getName() + " (" + path + ")");
		}
	}
}
