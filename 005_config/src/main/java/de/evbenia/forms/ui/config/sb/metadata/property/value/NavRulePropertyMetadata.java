package de.evbenia.forms.ui.config.sb.metadata.property.value;

import de.evbenia.forms.ui.config.sb.metadata.property.ValuePropertyMetadata;
import de.evbenia.forms.ui.config.sb.metadata.util.PropertyName;

/**
 * The nav rule property of the rule-based controls: its text is the rule.
 */
public class NavRulePropertyMetadata extends ValuePropertyMetadata {

	/**
	 * The name of the nav rule property.
	 */
	public static final PropertyName NAME = new PropertyName("navRule");

	public NavRulePropertyMetadata() {
		super(NAME);
	}
}
