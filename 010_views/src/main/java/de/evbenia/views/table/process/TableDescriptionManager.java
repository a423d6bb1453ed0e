package de.evbenia.views.table.process;

import de.evbenia.core.explorer.IViewDescription;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewDescriptionsManager;
import de.evbenia.views.process.ViewManagerBase;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.persistence.TableDescriptionLoader;
import de.evbenia.views.table.persistence.TableDescriptionMemento;
import de.evbenia.views.table.persistence.TableDescriptionSaver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Manages the table views: creates, copies, loads and saves their descriptions.
 */
public class TableDescriptionManager extends ViewManagerBase<TableDescription> {

	/**
	 * @return The name of a new headline, e.g. "Column".
	 */
	public static String getNewDescHeadlineName() {
		return I18NKeys.newHeadline.getText();
	}

	@Override
	public String getId() {
		return "TableDescriptionManager";
	}

	/**
	 * After the {@link ViewDescriptionsManager}, which creates the views.
	 */
	@Override
	public double getPriorityLevel() {
		return 6.1;
	}

	@Override
	public void initialize(Environment env) {
		vMgr = (ViewDescriptionsManager) env.getComponent("ViewDescriptionsManager");
		loader = new TableDescriptionLoader();
		saver = new TableDescriptionSaver(this);
		RepositoryPersistor rp = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
		rp.registerDataSaver(saver);
		rp.registerDataLoader(loader);
		addDirtyListener();
	}

	/**
	 * Fills the loaded table views with their saved content.
	 */
	@Override
	public void start() {
		for (TableDescription desc : getAllViewDescriptions().values())
			load(desc);
	}

	@Override
	protected TableDescription doNewViewDescription() {
		return new TableDescription();
	}

	/**
	 * A new table view gets the first free name "Table view n".
	 */
	@Override
	protected void adaptNewView(TableDescription desc) {
		for (int i = 1;; i++) {
			String name = I18NMessages.getMessage(I18NKeys.newTableView, i);
			if (vMgr.allViews.stream().map(IViewDescription::getName).noneMatch(name::equals)) {
				desc.setName(name);
				return;
			}
		}
	}

	/**
	 * The copy gets the content of the view through its XML.
	 */
	@Override
	public TableDescription copyViewDescription(TableDescription desc) {
		TableDescriptionMemento memento = new TableDescriptionMemento();
		StringWriter xml = new StringWriter();
		try {
			memento.save(desc, xml);
			TableDescription copy = memento.loadAndInstantiate(new StringReader(xml.toString()), new TableDescription());
			adaptCopiedViewDescription(copy, desc);
			return copy;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
