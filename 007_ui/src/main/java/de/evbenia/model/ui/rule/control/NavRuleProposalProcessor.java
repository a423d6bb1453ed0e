package de.evbenia.model.ui.rule.control;

import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.function.Supplier;

import javafx.util.Pair;

/**
 * Operates on the modification of the text of the {@link NavRuleField}, is designed to access the
 * currently edited {@link RulePartition}.
 */
public class NavRuleProposalProcessor {

	/** Corresponding controller. */
	private NavRuleController controller;

	/** Rule manager in charge. */
	private NavRuleManager mgr;

	/** Current partition, focused in controller. */
	RulePartition current;

	/** Original caret. */
	int caret;

	/** Counter of partitions. */
	private int partCntr;

	/**
	 * Constructor.
	 * 
	 * @param controller corresponding controller
	 */
	public NavRuleProposalProcessor(NavRuleController controller) {
		this.controller = controller;
		this.mgr = controller.mgr;
	}

	/**
	 * Accepts property selection and adapts the current input.
	 * 
	 * @param proposal property
	 */
	public void processPropertyProposal(NavRuleProposal proposal) {
		addProposal(() -> {

			// current must be set beforehand; addProposal only calls this supplier on the
			// partition identical to current.
			assert current != null;

			StringBuilder sb = new StringBuilder();
			String text = current.text;
			String pText = proposal.text;
			// A text proposal carrying the TEXT token's own text inserts a lone quote that opens a
			// string literal.
			if (proposal.token == Tokens.TEXT && Tokens.TEXT.getText().equals(pText))
				pText = "\"";

			boolean override = false;
			int offset = -1;

			// proposal in first position
			if (controller.isPos0()) {
				// The added portion goes first.
				sb.append(pText);

				if (current.token == Tokens.FILTER_OPEN) {
					// The caret lands between the inserted proposal and the existing filter text.
					offset = sb.length();
					sb.append(text);

				} else if (proposal.token == Tokens.BRACKET_OPEN) {
					sb.append(text);

				} else if (proposal.token == Tokens.NAME && current.token == Tokens.FUNCTION) {
					sb.append(Tokens.DOT.getText()).append(text);

				} else if (proposal.token == Tokens.FUNCTION && current.token == Tokens.NAME) {
					sb.append(text);
				}

			} else if (current.token == Tokens.NAME || current.token == Tokens.BRACKET_CLOSE
					|| current.token == Tokens.FILTER_CLOSE) {

				if (!controller.isLastPosition())
					sb.append(pText);
				else {
					sb.append(text);
					if (proposal.token == Tokens.NAME || proposal.token == Tokens.FUNCTION
							|| proposal.token == Tokens.BRACKET_OPEN) {
						sb.append(Tokens.DOT.getText());

						if (controller.getToken(partCntr + 1) == Tokens.DOT
								&& controller.getToken(partCntr + 2) == proposal.token) {
							// partCntr is addProposal's loop index. Advancing it here skips the
							// following dot and same-kind partitions, so the proposal replaces
							// them.
							partCntr += 2;
							override = true;
						}
					}
					sb.append(pText);
				}

			} else if (current.token == Tokens.FUNCTION) {
				sb.append(text);
				sb.append(pText);

				if (proposal.token == Tokens.TEXT
						&& controller.getToken(partCntr + 1) == Tokens.TEXT)
					partCntr++;

			} else if (current.token == Tokens.TEXT) {

				if (controller.isLastPosition()) {
					sb.append(text);
					sb.append(pText);

				} else if (caret == current.text.length() - 1 && proposal.token == Tokens.OR) {
					sb.append(text.substring(0, text.length() - 1));
					sb.append(pText);
					offset = sb.length();
					sb.append("\"");

				} else if (proposal.token == Tokens.TEXT)
					sb.append("\"").append(pText);

			} else if (current.token == Tokens.DOT) {
				sb.append(text).append(pText);

				if (controller.getToken(partCntr + 1) == proposal.token) {
					partCntr++;
					override = true;
				}

			} else {
				// any other token: the proposal is appended
				sb.append(text);
				sb.append(pText);
			}

			// When later partitions were swallowed, no closing bracket or quote is appended.
			if (!override) {
				if (proposal.function != null || proposal.token == Tokens.BRACKET_OPEN) {
					// The caret is placed inside the brackets: "f(" plus ")" gives offset 2.
					offset = sb.length();
					sb.append(Tokens.BRACKET_CLOSE.getText());

					// For a function without parameters the caret goes behind the closing bracket.
					if (proposal.function != null && !proposal.function.hasParameters)
						offset = sb.length();

				} else if (proposal.token == Tokens.FILTER_OPEN) {
					offset = sb.length();
					sb.append(Tokens.FILTER_CLOSE.getText());

				} else if (proposal.token == Tokens.TEXT) {
					if ("\"".equals(pText))
						offset = sb.length();

					sb.append("\"");
				}
			}

			// An offset of -1 tells addProposal to put the caret at the end of the new text.
			return new Pair<String, Integer>(sb.toString(), offset);
		});

	}

	/**
	 * Apply creation of the new input String and uses the counter {@link #partCntr} to determine the
	 * position to set the caret. A {@link Supplier} delivers the new {@link NavRuleManager#text},
	 * including the offset the caret should be set at.
	 * 
	 * @param proposalProcessor creator of the new {@link NavRuleManager#text} and caret offset
	 */
	private void addProposal(Supplier<Pair<String, Integer>> proposalProcessor) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		boolean found = false;

		// The shared field partCntr serves as the loop index so the supplier can skip partitions.
		for (partCntr = 0; partCntr < controller.realPartitions
				.size(); partCntr++) {
			RulePartition x = controller.realPartitions.get(partCntr);
			String text = x.text;
			int offset = text.length();

			if (x == current) {
				Pair<String, Integer> pair = proposalProcessor.get();
				text = pair.getKey();
				offset = pair.getValue();
				if (offset < 0)
					offset = text.length();
			}

			// sum of all entries up to the corresponding token
			if (!found)
				pos += offset;
			sb.append(text);

			if (x == current)
				found = true;
		}

		// The text is set before the caret offset, so the offset refers to the new text.
		mgr.setText(sb.toString());
		controller.setOffset(pos);
	}

}
