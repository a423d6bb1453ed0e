/*
 * Checks the number, date and text formatters and FormatterFactory against fixed inputs. A
 * formatter without a usable pattern of its own takes the pattern of the parent given by
 * setParent. A date text that doesn't match the pattern is returned as the text itself. The
 * factory test builds an EvaluationModel so it can choose a formatter from a rule's result type.
 */
package de.evbenia.model.evaluation.formatting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.EvaluationModel;
import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class FormattingTest {

	@Test
	void numbersFollowPatternLocaleAndParent() {
		// The suffix after | stays part of the pattern returned by getPattern. The output uses
		// comma grouping and a dot decimal, so 1234.5 becomes 1,234.50.
		NumberFormatter nf = new NumberFormatter("#,##0.00|EN", false, false);
		assertEquals("1,234.50", nf.format(new DecimalElement(1234.5)));
		assertEquals("#,##0.00|EN", nf.getPattern());
		assertEquals(1234.6, ((Number) nf.parse("1,234.6")).doubleValue());
		// column has a null pattern, so it formats like its parent: 2 gives 2.00. With
		// no-zero-values on, 0.0 gives an empty string.
		NumberFormatter column = new NumberFormatter(null, false, false);
		column.setParent(nf);
		column.setNo0Values(true);
		assertEquals("2.00", column.format(2));
		assertEquals("", column.format(new DecimalElement(0.0)));
	}

	@Test
	void datesFollowPatternAndParent() throws Exception {
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2023-12-24");
		DateFormatter df = new DateFormatter("dd.MM.yyyy", false);
		assertEquals("24.12.2023", df.format(new DateElement(date)));
		assertEquals(date, df.parse("24.12.2023"));
		// "24/12" doesn't match dd.MM.yyyy, so parse returns the string instead of a Date.
		assertEquals("24/12", df.parse("24/12"));
		// A DateElement holding null formats as an empty string.
		assertEquals("", df.format(new DateElement(null)));

		// An unusable pattern leaves the formatter on its default. After setParent, that default
		// is the parent's "dd.MM.yyyy".
		DateFormatter column = new DateFormatter("no such pattern", false);
		assertTrue(column.isDefaultPattern());
		column.setParent(df);
		assertEquals("dd.MM.yyyy", column.defaultFormat.get());
		assertEquals("24.12.2023", column.format(date));
		// Setting the parent's own pattern still counts as default; only a different pattern such
		// as "yyyy" takes over.
		column.setPattern("dd.MM.yyyy");
		assertTrue(column.isDefaultPattern());
		column.setPattern("yyyy");
		assertEquals("2023", column.format(date));
	}

	@Test
	void textsAreSingleLineUnlessMultiline() {
		ToStringFormatter tf = new ToStringFormatter(null);
		// Without multiline, a tab becomes four spaces and \r\n a single space: "a\tb\r\nc" gives
		// "a    b c".
		assertEquals("a    b c", tf.format(new StringElement("a\tb\r\nc")));
		tf.setPattern(ToStringFormatter.MULTILINE);
		// MULTILINE keeps the \n but still expands the tab.
		assertEquals("a    b\nc", tf.format("a\tb\nc"));
	}

	@Test
	void factoryChoosesByResultType() throws Exception {
		EvaluationModel m = new EvaluationModel();
		IOperand amount = m.parse(m.person, "orders.amount");
		IEvalResultFormatter formatter = FormatterFactory.getFormatter(amount);
		// orders.amount has a decimal result, so the factory picks a non-integer NumberFormatter,
		// which doesn't fit the string rule name.
		assertTrue(formatter instanceof NumberFormatter && !((NumberFormatter) formatter).isInteger());
		assertTrue(FormatterFactory.isValidFormatter(formatter, amount));
		assertFalse(FormatterFactory.isValidFormatter(formatter, m.parse(m.person, "name")));
		// With a null formatter the string values are joined with ", ".
		assertEquals("open, done", FormatterFactory.formatText(List.of(new StringElement("open"), new StringElement("done")), null));
	}
}
