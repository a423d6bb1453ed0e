package de.evbenia.core.graphics;

/**
 * A point with integer coordinates.
 */
public class Point {

	public int x;
	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point getCopy() {
		return new Point(x, y);
	}

	/**
	 * Moves this point.
	 * @return this point
	 */
	public Point translate(int dx, int dy) {
		x += dx;
		y += dy;
		return this;
	}

}
