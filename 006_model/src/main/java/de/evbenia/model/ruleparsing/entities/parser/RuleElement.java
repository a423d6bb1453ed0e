package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a {@link RuleChain}: a name, a literal, a function, a bracket or a bare filter,
 * with its operators, its filter and the segment following its dot.
 */
public class RuleElement implements IRuleElement {

	/** The partition of the element; <code>null</code> for a bare filter or a new element. */
	public RulePartition partition;
	public String name;
	/** The element this one is a segment or a filter member of. */
	public RuleElement parent;
	/** The operator in front of this element, joining it to the element before. */
	public RuleOperator operator;
	public RuleOperator unaryOperator;
	/** Parameters of a function or content of round brackets. */
	public RuleChain inBrackets;
	public RuleChain inFilter;
	public RuleChain nextSegment;

	/** Closing round bracket, filter brackets and dot of this element. */
	public RulePartition closing, filterOpen, filterClose, dot;
	/** Tokens out of place between the operator and this element. */
	public final List<RulePartition> leading = new ArrayList<>();
	/** Tokens out of place behind this element. */
	public final List<RulePartition> trailing = new ArrayList<>();

	private IOperand analyzed;

	public RuleElement(RulePartition partition, String name, RuleOperator operator) {
		this.partition = partition;
		this.name = name;
		this.operator = operator;
	}

	/** The token of the element; a bare filter counts as {@link Tokens#FILTER_OPEN}. */
	public ITokens getType() {
		return partition != null ? partition.token : Tokens.FILTER_OPEN;
	}

	@Override
	public boolean hasError() {
		return getError() != null;
	}

	@Override
	public II18nMsg getError() {
		return partition != null ? partition.error : null;
	}

	/**
	 * The error goes to the partition; an earlier error there is kept. Without a partition the error
	 * is refused.
	 */
	@Override
	public boolean setError(II18nMsg error) {
		if (partition == null)
			return false;
		if (partition.error == null)
			partition.error = error;
		return true;
	}

	@Override
	public RuleOperator getOperator() {
		return operator;
	}

	@Override
	public IOperand getAnalyzed() {
		return analyzed;
	}

	/** Also links the operand to the partition, for colours and proposals. */
	@Override
	public void setAnalyzed(IOperand analyzed) {
		this.analyzed = analyzed;
		if (partition != null)
			partition.data = analyzed;
	}

	@Override
	public List<RulePartition> getPartitionChain() {
		List<RulePartition> l = new ArrayList<>();
		add(l, operator != null ? operator.partition : null);
		leading.forEach(p -> add(l, p));
		add(l, unaryOperator != null ? unaryOperator.partition : null);
		add(l, partition);
		add(l, inBrackets, partition);
		add(l, closing);
		add(l, filterOpen);
		add(l, inFilter, filterOpen);
		add(l, filterClose);
		add(l, dot);
		add(l, nextSegment, dot);
		trailing.forEach(p -> add(l, p));
		return l;
	}

	private static void add(List<RulePartition> l, RulePartition p) {
		if (p != null)
			l.addAll(p.getPartitionWithWhiteSpaceChain());
	}

	/** Adds a nested chain; an error of its operation is shown on the opening partition. */
	private static void add(List<RulePartition> l, RuleChain chain, RulePartition open) {
		if (chain == null)
			return;
		l.addAll(chain.getPartitionChain());
		if (open != null && open.error == null && chain.operation != null)
			open.error = chain.operation.getError();
	}

	/** Writes the element in canonical form, with the line breaks of the input if indented. */
	void write(StringBuilder sb, boolean indented) {
		if (operator != null) {
			boolean range = operator.token == Tokens.RANGE;
			if (!range && operator.token != Tokens.COMMA)
				RuleChain.separate(sb);
			sb.append(operator.getText());
			String indent = indented && operator.partition != null ? operator.partition.getIndent() : "";
			sb.append(!indent.isEmpty() || range ? indent : " ");
		}
		leading.forEach(p -> RuleChain.write(sb, p.getText(), p, indented));
		if (unaryOperator != null)
			RuleChain.write(sb, unaryOperator.getText(), unaryOperator.partition, indented);
		ITokens type = getType();
		if (type == Tokens.FUNCTION || type == Tokens.BRACKET_OPEN) {
			RuleChain.write(sb, (type == Tokens.FUNCTION ? name : "") + "(", partition, indented);
			if (inBrackets != null)
				inBrackets.write(sb, indented);
			RuleChain.write(sb, ")", closing, indented);
		} else
			RuleChain.write(sb, name != null ? name : "", partition, indented);
		if (inFilter != null) {
			RuleChain.write(sb, "[", filterOpen, indented);
			inFilter.write(sb, indented);
			RuleChain.write(sb, "]", filterClose, indented);
		}
		if (nextSegment != null) {
			RuleChain.write(sb, ".", dot, indented);
			nextSegment.write(sb, indented);
		}
		trailing.forEach(p -> {
			RuleChain.separate(sb);
			RuleChain.write(sb, p.getText(), p, indented);
		});
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, false);
		return sb.toString();
	}
}
