package de.evbenia.views.table.entities;

/**
 * The rule of one line level of a table: which elements it shows and how.
 */
public class LineDescription {

	/** Rule of the line's elements. */
	public String path = "";
	/** Is data editable for this line? */
	public boolean isEditEnabled;
	/** Editability of relations, as pairs "typeId,level" separated by commas. */
	public String relEdit = "";
	/** Background colour: red, green, blue (0-255) and an optional opacity in percent. */
	public int[] lineColor;

	/**
	 * @return The colour as text, e.g. <code>255,128,0</code>, or <code>null</code> without colour.
	 */
	public String getLineColorString() {
		if (lineColor == null)
			return null;
		StringBuilder text = new StringBuilder();
		for (int value : lineColor)
			text.append(text.length() > 0 ? "," : "").append(value);
		return text.toString();
	}

	public void setLineColorString(String text) {
		if (text == null || text.isBlank()) {
			lineColor = null;
			return;
		}
		String[] values = text.split(",");
		lineColor = new int[values.length];
		for (int i = 0; i < values.length; i++)
			lineColor[i] = Integer.parseInt(values[i].trim());
	}
}
