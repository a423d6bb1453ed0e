package de.evbenia.core.ui.presentation;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Observables shared by the whole user interface.
 */
public class GeneralUIObservables {

	/** The area the user works in at the moment. */
	public static final ObjectProperty<IActivatable> activeArea = new SimpleObjectProperty<>();

	/** The elements focused in the active area. */
	public static final ObservableList<Object> activeElements = FXCollections.observableArrayList();
}
