package de.evbenia.core.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of tabular text as a spreadsheet puts it on the clipboard: rows end with a line
 * break, cells are split by a separator. A cell in double quotes may hold separators, line
 * breaks and doubled quotes ("" for ").
 */
public class ClipboardArray {

	private final List<List<String>> lines = new ArrayList<>();

	/**
	 * Splits the data into rows and cells. A line break at the very end starts no new row.
	 * @param maxRows the most rows to read, -1 for all
	 * @param maxCols the most cells to keep per row, -1 for all
	 */
	public void fill(String data, int maxRows, int maxCols, char separator) {
		lines.clear();
		List<String> line = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		int n = data.length();
		for (int i = 0; i < n && (maxRows < 0 || lines.size() < maxRows); i++) {
			char ch = data.charAt(i);
			if (quoted) {
				if (ch != '"')
					cell.append(ch);
				else if (i + 1 < n && data.charAt(i + 1) == '"')
					cell.append(data.charAt(++i));
				else
					quoted = false;
			} else if (ch == '"' && cell.length() == 0) {
				quoted = true;
			} else if (ch == separator) {
				addCell(line, cell, maxCols);
			} else if (ch == '\r' || ch == '\n') {
				if (ch == '\r' && i + 1 < n && data.charAt(i + 1) == '\n')
					i++;
				addCell(line, cell, maxCols);
				lines.add(line);
				line = new ArrayList<>();
			} else {
				cell.append(ch);
			}
		}
		if (!line.isEmpty() || cell.length() > 0) {
			addCell(line, cell, maxCols);
			lines.add(line);
		}
	}

	private static void addCell(List<String> line, StringBuilder cell, int maxCols) {
		if (maxCols < 0 || line.size() < maxCols)
			line.add(cell.toString());
		cell.setLength(0);
	}

	public boolean isEmpty() {
		return lines.isEmpty();
	}

	public List<List<String>> getLines() {
		return lines;
	}

}
