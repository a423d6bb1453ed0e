package de.evbenia.model.ruleparsing.entities.constants;

/**
 * The functions of the rule language, each written as its name followed by round brackets.
 */
public enum Functions {

	ALL_ELEMENTS("allElements", true),
	ASCENDING("ascending", true),
	DESCENDING("descending", true),
	SINGLE("single", false),
	FILTER("filter", true),
	CONDITION("condition", true),
	INPUT("input", true);

	/** The name written in rules. */
	private final String text;
	/** Tells whether the function takes parameters. */
	public final boolean hasParameters;

	private Functions(String text, boolean hasParameters) {
		this.text = text;
		this.hasParameters = hasParameters;
	}

	/** The text of the {@link Tokens#FUNCTION} partition: the name and the opening bracket. */
	public String getPartitionText() {
		return text + Tokens.FUNCTION.getText();
	}
}
