package de.evbenia.core.ui.workbench.control;

/**
 * Identifies a window; equal names are the same key.
 */
public class WindowKey {

	private final String name;

	public WindowKey(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WindowKey && name.equals(((WindowKey) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
