package de.evbenia.model;

import javafx.scene.paint.Color;

/**
 * Hands out the colours of new types in turn from a palette, and turns a colour into the text
 * stored with a type.
 */
public class ColorUtil {

	private static final Color[] PALETTE = {
		Color.web("#4e79a7"), Color.web("#f28e2b"), Color.web("#e15759"), Color.web("#76b7b2"),
		Color.web("#59a14f"), Color.web("#edc948"), Color.web("#b07aa1"), Color.web("#ff9da7"),
		Color.web("#9c755f"), Color.web("#bab0ac")
	};

	private static int next;

	/**
	 * @return The next colour of the palette, starting again after the last.
	 */
	public static synchronized Color nextColor() {
		Color c = PALETTE[next];
		next = (next + 1) % PALETTE.length;
		return c;
	}

	/**
	 * @return The colour as web text "#rrggbb".
	 */
	public static String getColorString(Color c) {
		return String.format("#%02x%02x%02x", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
	}
}
