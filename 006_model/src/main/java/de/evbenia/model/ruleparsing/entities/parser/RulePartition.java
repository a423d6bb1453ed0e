package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * It is the lowest entity in the process of analyzing the syntax of the defined rule.
 * Known as a token, the class also contains information of {@link Lexer} or a possible
 * {@link II18nMsg validation error}.
 * 
 * <p>
 * In addition, each {@link RulePartition} may contain a reference to a {@link IOperand
 * result} of the analysis.
 * 
 */
public class RulePartition {

	/** Token defined by the {@link Lexer lexical analysis}. */
	public ITokens token;
	/** String value based on the {@link Lexer lexical analysis}. */
	public String text;
	/** Possible error of the analysis. */
	public II18nMsg error;
	/** Reference to the analyzed {@link IOperand}. */
	public IOperand data;
	/** Partition this partition bases its proposals on. */
	public RulePartition proposalBase;
	/** Color / style of the partition to use. */
	public String colorName;
	/** Linked {@link Lexer} of the entities analysis process. */
	public final Lexer lexer;

	/** Index to compare entities being normally part of more than one chain. */
	public final int index;

	/** Linked whitespace or new line partition. */
	private RulePartition space;

	/**
	 * Creates a new {@link RulePartition}.
	 * 
	 * @param token
	 *            detected token
	 * @param text
	 *            related text
	 * @param lexer
	 *            process
	 * @param index
	 *            position in the text expression
	 */
	public RulePartition(ITokens token, String text, Lexer lexer, int index) {
		this.token = token;
		this.text = text;
		this.lexer = lexer;
		this.index = index;
	}

	/**
	 * Enabling to support more than one style based on an token, since {@link Tokens} does
	 * not support the concept of sub-types.
	 * 
	 * @return style name
	 */
	public String getColorName() {
		// Falls back to the token name when no explicit color is set; token must not be null here.
		return colorName != null ? colorName : token.toString();
	}

	/**
	 * Returns the string representation of this partition.
	 * 
	 * @return text value based of the lexical analysis.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Defines the related text.
	 * 
	 * @param text
	 *            value based of the lexical analysis.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns an {@link II18nMsg error} based on the lexical or syntactical analysis.
	 * 
	 * @return error or <code>null</code>.
	 */
	public II18nMsg getError() {
		return error;
	}

	/**
	 * Informs if this partition is representing a new line within the input.
	 * 
	 * @return <code>true</code> if this partition represents a new line
	 */
	public boolean isNLPartition() {
		if (token == Tokens.NL) {
			return true;
		}
		return false;
	}

	/**
	 * Informs if this partition may focus a section; text partitions may not.
	 * 
	 * @return <code>true</code> if this partition is not a text partition
	 */
	public boolean isSectionFocused() {
		if (token != Tokens.TEXT) {
			return true;
		}
		return false;
	}

	/**
	 * Links a {@link Tokens#WS whitespace} or {@link Tokens#NL new line} partition to this
	 * partition. Each partition in a chain may link one space. Thus, a chain of spaces may
	 * be chained.
	 * 
	 * @param space
	 *            whitespace or new line partition
	 */
	public void setSpace(RulePartition space) {
		// A null argument fails on the token access; any token other than WS or NL throws, so the
		// space chain only ever holds spaces and new lines.
		if (space.token == Tokens.WS || space.token == Tokens.NL) {
			this.space = space;
		} else {
			throw new de.evbenia.core.utils.InternalError(
					"Space partition expected, but found: " + space);
		}
	}

	/**
	 * Returns a {@link List} of all {@link RulePartition} instances in this chain.
	 * 
	 * @return Chain, including this partition
	 */
	public List<RulePartition> getPartitionWithWhiteSpaceChain() {
		List<RulePartition> partitions = new ArrayList<RulePartition>();
		partitions.add(this);
		// Result order is this partition first, then each linked space in link order, followed
		// recursively.
		if (space != null && (space.token == Tokens.WS || space.token == Tokens.NL)) {
			partitions.addAll(space.getPartitionWithWhiteSpaceChain());
		}
		return partitions;
	}

	/**
	 * Calculates the related part in the {@link RulePartition#text} used for the related
	 * proposal.
	 * 
	 * @param cursor
	 *            actual cursor position.
	 * @return offset for the proposal based on the {@link #token}.
	 */
	public int getProposalOffset(int cursor) {

		if (token == Tokens.FUNCTION) {
			// Cursor equal to the text length, e.g. text "sum" and cursor 3, gives 3; every other
			// cursor or token gives 0.
			if (cursor == text.length()) {
				// Cursor after function and directly before bracket.
				return cursor;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Calculates the indent based on the {@link #getPartitionWithWhiteSpaceChain()
	 * linked} {@link Tokens#NL new line tokens}.
	 * 
	 * @return calculated indent
	 */
	public String getIndent() {
		// Example: space chain NL "\n" then WS "  " gives "\n  "; NL, WS, NL, WS "  " gives "\n\n
		// ", since the first WS is skipped because it is neither last nor after a second new line.
		StringBuilder result = new StringBuilder();
		int nlCount = 0;
		RulePartition space = this.space;
		while (space != null) {
			// Whitespace before or between new lines adds nothing by itself.
			if (space.token == Tokens.WS) {
				space = space.space;
				continue;
			}
			if (space.token != Tokens.NL) {
				continue;
			}

			result.append(space.getText());

			space = space.space;

			if (space != null && space.token == Tokens.WS) {

				// Whitespace is kept only as the chain's final element or between a later new line
				// and the next one.
				if (space.space == null || (nlCount >= 1 && space.space.token == Tokens.NL)) {
					result.append(space.getText());
				}
			}
			nlCount++;
			// At most two new lines go into the indent.
			if (nlCount > 1) {
				break;
			}
		}
		return result.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RulePartition)) {
			return false;
		}
		// Identity is token, index and lexer reference; the text is ignored, so changing it keeps
		// equality and the hash stable.
		if (token == ((RulePartition) obj).token && index == ((RulePartition) obj).index
				&& lexer == ((RulePartition) obj).lexer) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals; a null lexer adds 0, but token must not be
		// null.
		return token.hashCode() + index + (lexer != null ? lexer.hashCode() : 0);
	}

	@Override
	public String toString() {
		return token.toString() + ":'" + text + "'"
				+ (error != null ? " {" + error + "}" : "");
	}

}
