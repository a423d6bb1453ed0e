/*
 * Checks how ClipboardArray splits delimited text into rows and cells.
 */
package de.evbenia.core.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClipboardArrayTest {

	/**
	 * Quoted cells keep tabs and line breaks, doubled quotes become one, and a leading tab gives
	 * an empty first cell.
	 */
	private static final String DATA = "a\tb\r\n\"x\ty\"\t\"say \"\"hi\"\"\nnow\"\n\tlast\r\n";

	@Test
	void splitsRowsAndCellsWithQuotedCellsAndNoRowAfterTheFinalBreak() {
		ClipboardArray cb = new ClipboardArray();
		cb.fill(DATA, -1, -1, '\t');
		assertEquals(List.of(List.of("a", "b"), List.of("x\ty", "say \"hi\"\nnow"), List.of("", "last")), cb.getLines());
	}

	@Test
	void limitsRowsAndColumns() {
		ClipboardArray cb = new ClipboardArray();
		// Limits of 2 rows and 1 column keep only the first cell of the first two rows.
		cb.fill(DATA, 2, 1, '\t');
		assertEquals(List.of(List.of("a"), List.of("x\ty")), cb.getLines());
		cb.fill("", -1, -1, ';');
		assertTrue(cb.isEmpty());
	}

}
