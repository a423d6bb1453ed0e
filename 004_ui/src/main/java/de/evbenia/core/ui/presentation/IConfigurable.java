package de.evbenia.core.ui.presentation;

import javafx.beans.property.BooleanProperty;

/**
 * An area that can be switched into a configuration mode.
 */
public interface IConfigurable extends IActivatable {

	BooleanProperty inConfigModeProperty();

	default boolean isInConfigMode() {
		return inConfigModeProperty().get();
	}
}
