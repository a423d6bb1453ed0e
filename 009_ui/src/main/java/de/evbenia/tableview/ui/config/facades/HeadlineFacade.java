package de.evbenia.tableview.ui.config.facades;

import de.evbenia.core.facades.ManagedElement;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.jobs.ResizeColumnJob;
import de.evbenia.views.table.entities.HeadlineDescription;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One column heading of a table: title, width and visibility. Deleting it takes it out of the
 * controller's headlines (see {@link TableConfigController}).
 */
public class HeadlineFacade extends ManagedElement {

	public final TableConfigController controller;

	/** Title and width as saved; id and fix are kept from the loaded description. */
	public final HeadlineDescription desc;

	public final StringProperty name = new SimpleStringProperty();

	/** Bound by the table column, so it is never set here. */
	public final BooleanProperty visible = new SimpleBooleanProperty(true);

	public final IntegerProperty width = new SimpleIntegerProperty();

	/** A column added to fill the table in config mode; it is not saved until it gets a rule. */
	public boolean isTemporary;

	public HeadlineFacade(TableConfigController controller, HeadlineDescription desc) {
		this.controller = controller;
		this.desc = desc;
		name.set(desc.title);
		width.set(desc.width);
	}

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public int getWidth() {
		return width.get();
	}

	/**
	 * A width change by the user is recorded for undo; changes made by undo and redo are not.
	 */
	public void setWidth(int width) {
		int old = getWidth();
		if (old != width) {
			if (!controller.isUndoing())
				ResizeColumnJob.registerWidth(this, old);
			this.width.set(width);
		}
	}

	/**
	 * Writes title and width to the description.
	 */
	public HeadlineDescription commitChanges() {
		desc.title = getName();
		desc.width = getWidth();
		return desc;
	}

	@Override
	public String toString() {
		return "HL: " + getName();
	}
}
