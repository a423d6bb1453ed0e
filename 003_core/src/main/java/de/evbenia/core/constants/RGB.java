package de.evbenia.core.constants;

/**
 * A colour by its red, green and blue parts (0..255).
 */
public class RGB {

	public final int red;
	public final int green;
	public final int blue;

	public RGB(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

}
