package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexical analysis: cuts a rule text into {@link RulePartition}s whose texts add up to the input.
 */
public class Lexer {

	private String text;
	private int pos;

	/**
	 * Scans the text.
	 * 
	 * @param text
	 *            rule text
	 * @return partitions in text order, spaces and line breaks included; each partition's index is
	 *         its offset in the text
	 */
	public List<RulePartition> scan(String text) {
		this.text = text != null ? text : "";
		List<RulePartition> partitions = new ArrayList<>();
		pos = 0;
		while (pos < this.text.length()) {
			int start = pos;
			Tokens token = next();
			RulePartition p = new RulePartition(token, this.text.substring(start, pos), this, start);
			if (token == Tokens.TEXT && (pos - start < 2 || this.text.charAt(pos - 1) != '"' || escaped(pos - 1)))
				p.error = ValidationError.UNCLOSED_TEXT;
			else if (token == null) {
				p.token = Tokens.NAME;
				p.error = ValidationError.UNEXPECTED_TOKEN;
			}
			partitions.add(p);
		}
		return partitions;
	}

	/** Reads one token from {@link #pos} on; <code>null</code> for an unknown character. */
	private Tokens next() {
		char c = text.charAt(pos++);
		switch (c) {
		case '\r':
			if (at('\n'))
				pos++;
			return Tokens.NL;
		case '\n':
			return Tokens.NL;
		case '\\':
			// a line break written as the two characters \n, see NavRuleManager.getOneLineText
			if (at('n')) {
				pos++;
				return Tokens.NL;
			}
			return null;
		case '"':
			while (pos < text.length()) {
				char t = text.charAt(pos++);
				if (t == '\\' && pos < text.length())
					pos++;
				else if (t == '"')
					break;
			}
			return Tokens.TEXT;
		case '.':
			if (at('.')) {
				pos++;
				return Tokens.RANGE;
			}
			return Tokens.DOT;
		case '!':
			if (at('=')) {
				pos++;
				return Tokens.NOT_EQUALS;
			}
			return Tokens.NOT;
		case '(':
			return Tokens.BRACKET_OPEN;
		case ')':
			return Tokens.BRACKET_CLOSE;
		case '[':
			return Tokens.FILTER_OPEN;
		case ']':
			return Tokens.FILTER_CLOSE;
		case ',':
			return Tokens.COMMA;
		case '|':
			return Tokens.OR;
		case '+':
			return Tokens.PLUS;
		case '-':
			return Tokens.MINUS;
		case '=':
			return Tokens.EQUALS;
		case '<':
			return Tokens.LT;
		case '>':
			return Tokens.GT;
		}
		if (Character.isWhitespace(c)) {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)) && !at('\n') && !at('\r'))
				pos++;
			return Tokens.WS;
		}
		if (Character.isDigit(c)) {
			digits();
			// a fraction, but not the start of a range
			if (at('.') && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
				pos++;
				digits();
				return Tokens.DECIMAL;
			}
			return Tokens.NUMBER;
		}
		if (isNameChar(c)) {
			int start = pos - 1;
			while (pos < text.length() && isNameChar(text.charAt(pos)))
				pos++;
			if (at('(')) {
				pos++;
				return Tokens.FUNCTION;
			}
			String word = text.substring(start, pos);
			for (Tokens t : new Tokens[] { Tokens.TRUE, Tokens.FALSE, Tokens.CONTAINS })
				if (t.getText().equals(word))
					return t;
			return Tokens.NAME;
		}
		return null;
	}

	private boolean at(char c) {
		return pos < text.length() && text.charAt(pos) == c;
	}

	private void digits() {
		while (pos < text.length() && Character.isDigit(text.charAt(pos)))
			pos++;
	}

	/** Tells whether the character at the index is escaped by an odd number of backslashes. */
	private boolean escaped(int index) {
		int count = 0;
		while (--index >= 0 && text.charAt(index) == '\\')
			count++;
		return count % 2 != 0;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#';
	}
}
