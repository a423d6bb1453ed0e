package de.evbenia.core.graphics;

/**
 * A size with integer width and height.
 */
public class Dimension {

	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

}
