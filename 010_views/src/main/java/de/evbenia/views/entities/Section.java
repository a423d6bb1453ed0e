package de.evbenia.views.entities;

import de.evbenia.core.accessControl.IViewProtector;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.explorer.ExplorerEntryContainer;
import de.evbenia.core.explorer.IViewDescription;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;

/**
 * A section of the explorer holding view descriptions.
 */
public class Section extends ExplorerEntryContainer<IViewDescription> {

	/** The view descriptions of this section, in the order shown. */
	public final TransactionalList<IViewDescription> allEntries = entries;
	public final StringProperty name = new SimpleStringProperty();
	/** Only visible sections take new views. */
	public boolean visible = true;
	/** The list holding the sections. */
	private final List<Section> sections;

	public Section(String name, List<Section> sections) {
		this.name.set(name);
		this.sections = sections;
		// A view knows the section it was added to last; a removed view keeps it, so that undoing
		// its deletion can put it back.
		allEntries.addListener((ListChangeListener.Change<? extends IViewDescription> c) -> {
			while (c.next())
				for (IViewDescription view : c.getAddedSubList())
					if (view instanceof ViewDescription)
						((ViewDescription) view).section = this;
		});
	}

	public String getName() {
		return name.get();
	}

	@Override
	public StringProperty getNameProperty() {
		return name;
	}

	/**
	 * Sections cannot be protected.
	 */
	@Override
	public ObjectProperty<IViewProtector> protectorProperty() {
		return null;
	}

	@Override
	public String getStyleId() {
		return null;
	}

	@Override
	public List<?> getContainingList(boolean own) {
		return own ? sections : allEntries;
	}
}
