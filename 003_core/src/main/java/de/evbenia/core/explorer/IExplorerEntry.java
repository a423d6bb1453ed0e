package de.evbenia.core.explorer;

import de.evbenia.core.accessControl.IViewProtector;

import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.property.ObjectProperty;

/**
 * An entry of the explorer tree.
 */
public interface IExplorerEntry {

	/**
	 * The shown name; the explorer renames the entry through it.
	 */
	StringProperty getNameProperty();

	/**
	 * @return the protector of the entry, or null if the entry cannot be protected.
	 */
	ObjectProperty<IViewProtector> protectorProperty();

	/**
	 * @return the CSS id of the entry's cell, or null.
	 */
	String getStyleId();

	/**
	 * @param own true for the list that holds this entry, false for the list of entries this
	 *            entry holds itself (containers only).
	 */
	List<?> getContainingList(boolean own);

}
