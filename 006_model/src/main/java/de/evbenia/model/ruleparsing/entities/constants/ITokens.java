package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * A kind of partition found by the lexical analysis; its {@link #toString()} serves as style id.
 */
public interface ITokens {

	/** Tells whether an element of this token stands for a value of its own (name or literal). */
	boolean isOperand();

	/**
	 * Creates the operand of an element of this token.
	 * 
	 * @param name
	 *            text of the element
	 * @return the operand, or <code>null</code> if this token creates none
	 */
	IOperand createOperand(String name);

	/** The text written for this token. */
	String getText();
}
