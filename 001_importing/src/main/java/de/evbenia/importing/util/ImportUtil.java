package de.evbenia.importing.util;

import org.apache.poi.ss.util.CellReference;

/**
 * Column references of imported data, written as in spreadsheets: A, B, ... Z, AA, AB ...
 */
public class ImportUtil {

	private ImportUtil() {}

	/**
	 * @param index 0-based column index
	 * @return the column letters, e.g. 0 gives "A" and 26 gives "AA"
	 */
	public static String encodeIndex(int index) {
		return CellReference.convertNumToColString(index);
	}

	/**
	 * @param column column letters, surrounding spaces are ignored
	 * @return the 0-based column index, -1 if the text is no column reference
	 */
	public static int decodeIndex(String column) {
		String letters = column.trim();
		return letters.matches("[A-Z]{1,3}") ? CellReference.convertColStringToIndex(letters) : -1;
	}
}
