package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of {@link RuleElement}s joined by operators, with its {@link #operation priority tree}.
 * A rule, the parameters of a function, the content of brackets, a filter and the segment after a
 * dot are chains.
 */
public class RuleChain {

	/** The elements in text order; each but the first carries the operator in front of it. */
	public final List<RuleElement> entries = new ArrayList<>();
	/** The entries arranged by the priorities of their operators. */
	public RuleOperation operation;
	/** Spaces and tokens out of place in front of the first element. */
	public final List<RulePartition> leading = new ArrayList<>();

	/**
	 * Appends a new element.
	 * 
	 * @return the element
	 */
	public RuleElement newElement(RulePartition partition, String name, RuleOperator operator) {
		RuleElement element = new RuleElement(partition, name, operator);
		entries.add(element);
		return element;
	}

	/**
	 * All partitions of this chain with their spaces in text order. Errors of operations are put on
	 * the partition of their operator.
	 */
	public List<RulePartition> getPartitionChain() {
		List<RulePartition> l = new ArrayList<>();
		for (RulePartition p : leading)
			l.addAll(p.getPartitionWithWhiteSpaceChain());
		if (operation != null) {
			l.addAll(operation.getPartitionChain());
			showErrors(operation);
		} else
			for (RuleElement element : entries)
				l.addAll(element.getPartitionChain());
		return l;
	}

	private static void showErrors(IRuleElement entry) {
		if (entry instanceof RuleOperation) {
			RuleOperation op = (RuleOperation) entry;
			RuleOperator operator = op.size() > 1 ? op.getEntry(1).getOperator() : null;
			if (op.hasError() && operator != null && operator.partition != null
					&& operator.partition.error == null)
				operator.partition.error = op.getError();
			op.entries.forEach(RuleChain::showErrors);
		}
	}

	/** The first error of the chain, or <code>null</code>. */
	public II18nMsg getError() {
		for (RulePartition p : getPartitionChain())
			if (p.error != null)
				return p.error;
		return findError(operation);
	}

	private static II18nMsg findError(IRuleElement entry) {
		if (entry instanceof RuleOperation) {
			if (entry.hasError())
				return entry.getError();
			for (IRuleElement e : ((RuleOperation) entry).entries) {
				II18nMsg error = findError(e);
				if (error != null)
					return error;
			}
		}
		return null;
	}

	public boolean hasErrors() {
		return getError() != null;
	}

	/** The text in canonical form keeping the line breaks and indents of the input. */
	public String toIndentedString() {
		StringBuilder sb = new StringBuilder();
		write(sb, true);
		return sb.toString().trim();
	}

	/** The text in canonical form, rebuilt from the elements. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, false);
		return sb.toString().trim();
	}

	void write(StringBuilder sb, boolean indented) {
		for (RulePartition p : leading)
			if (p.token != Tokens.WS && p.token != Tokens.NL)
				write(sb, p.getText(), p, indented);
		for (RuleElement element : entries)
			element.write(sb, indented);
	}

	static void write(StringBuilder sb, String text, RulePartition p, boolean indented) {
		sb.append(text);
		if (indented && p != null)
			sb.append(p.getIndent());
	}

	/** Adds a space unless the text ends with one. */
	static void separate(StringBuilder sb) {
		if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1)))
			sb.append(' ');
	}
}
