package de.evbenia.views.table.persistence;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.process.ViewManagerBase.IViewLoader;
import de.evbenia.views.table.entities.TableDescription;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the table views written by the {@link TableDescriptionSaver}: per item the view's id and
 * its XML. The last XML read for an id is the view's content.
 */
public class TableDescriptionLoader implements IViewLoader<TableDescription> {

	private final Map<Integer, String> contents = new HashMap<>();

	@Override
	public II18nMsg getDescription() {
		return I18NKeys.tableDescriptions;
	}

	@Override
	public void readChangeItem(DataInputStream in) throws IOException {
		int id = in.readInt();
		byte[] xml = new byte[in.readInt()];
		in.readFully(xml);
		contents.put(id, new String(xml, StandardCharsets.UTF_8));
	}

	/**
	 * @return The XML the view was filled from, or null if none is saved for it.
	 */
	@Override
	public String fillViewDescription(TableDescription desc) {
		String xml = contents.get(desc.getID());
		if (xml != null)
			try {
				new TableDescriptionMemento().loadAndInstantiate(new StringReader(xml), desc);
			} catch (IOException e) {
				Logger.logError(this, new I18NMessage(I18NKeys.cannotReadView, desc.getName()), e);
			}
		return xml;
	}
}
