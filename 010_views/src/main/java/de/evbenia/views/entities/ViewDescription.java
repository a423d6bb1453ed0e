package de.evbenia.views.entities;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.undo.IChangeItem;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Base of the view descriptions shown in the explorer. Deleting a view takes it out of its
 * section; undoing the deletion puts it back at its place.
 */
public abstract class ViewDescription extends ManagedElement implements IViewDescription, IChangeItem {

	private int id;
	private final StringProperty nameProp = new SimpleStringProperty();
	/** 2 for a view created in this session. */
	public int state;
	public final ObjectProperty<IViewProtector> protector = new SimpleObjectProperty<>(new ViewProtector());
	/** The section the view was added to last. */
	Section section;
	private int deletedIndex;

	@Override
	public int getID() {
		return id;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return nameProp.get();
	}

	@Override
	public void setName(String name) {
		nameProp.set(name);
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	public IViewProtector getProtector() {
		return protector.get();
	}

	@Override
	public StringProperty getNameProperty() {
		return nameProp;
	}

	@Override
	public ObjectProperty<IViewProtector> protectorProperty() {
		return protector;
	}

	@Override
	public String getStyleId() {
		return null;
	}

	@Override
	public List<?> getContainingList(boolean own) {
		return own && section != null ? section.allEntries : null;
	}

	@Override
	public void setDeleted(boolean deleted) {
		if (deleted == isDeleted())
			return;
		super.setDeleted(deleted);
		if (section == null)
			return;
		if (deleted) {
			deletedIndex = section.allEntries.indexOf(this);
			section.allEntries.remove(this);
		} else
			section.allEntries.add(Math.min(Math.max(deletedIndex, 0), section.allEntries.size()), this);
	}

	@Override
	public String toString() {
		return getName();
	}
}
