package de.evbenia.views.entities;

import de.evbenia.core.accessControl.IViewProtector;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

/**
 * The rights of the user on a view: everyone may read and edit a view that is not restricted.
 */
public class ViewProtector implements IViewProtector {

	public boolean readEnabled = true;
	public boolean editEnabled = true;
	public final BooleanProperty personal = new SimpleBooleanProperty();

	@Override
	public boolean isReadEnabled() {
		return readEnabled;
	}

	@Override
	public boolean isEditEnabled() {
		return editEnabled;
	}

	@Override
	public ObservableValue<Boolean> personal() {
		return personal;
	}
}
