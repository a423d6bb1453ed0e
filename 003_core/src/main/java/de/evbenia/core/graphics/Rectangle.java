package de.evbenia.core.graphics;

import javafx.geometry.Rectangle2D;

/**
 * A mutable rectangle with integer coordinates, e.g. the bounds of a window.
 */
public class Rectangle {

	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle() {
	}

	public Rectangle(double x, double y, double width, double height) {
		setBounds((int) x, (int) y, (int) width, (int) height);
	}

	public Rectangle(Rectangle2D r) {
		this(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setSize(Dimension d) {
		setSize(d.width, d.height);
	}

	public Dimension getSize() {
		return new Dimension(width, height);
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}

	public Point getLocation() {
		return new Point(x, y);
	}

	public Rectangle getCopy() {
		return new Rectangle(x, y, width, height);
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public boolean isAtOrigin() {
		return x == 0 && y == 0;
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Returns the common area of both rectangles; it is empty if they do not overlap.
	 */
	public Rectangle getIntersection(Rectangle r) {
		int x1 = Math.max(x, r.x);
		int y1 = Math.max(y, r.y);
		int x2 = Math.min(right(), r.right());
		int y2 = Math.min(bottom(), r.bottom());
		if (x2 <= x1 || y2 <= y1)
			return new Rectangle();
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Grows this rectangle to enclose r (also an empty r, e.g. a point).
	 */
	public void union(Rectangle r) {
		int x2 = Math.max(right(), r.right());
		int y2 = Math.max(bottom(), r.bottom());
		x = Math.min(x, r.x);
		y = Math.min(y, r.y);
		width = x2 - x;
		height = y2 - y;
	}

	/**
	 * Moves this rectangle so that its center lies on the center of r; a null r changes nothing.
	 */
	public void center(Rectangle r) {
		if (r == null)
			return;
		x = r.x + (r.width - width) / 2;
		y = r.y + (r.height - height) / 2;
	}

	public Point getCenter() {
		return new Point(x + width / 2, y + height / 2);
	}

	public Point getBottomLeft() {
		return new Point(x, bottom());
	}

}
