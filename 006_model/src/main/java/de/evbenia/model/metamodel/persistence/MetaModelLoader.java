package de.evbenia.model.metamodel.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.startup.persistence.repository.IDataLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the meta model items written by the {@link MetaModelSaver}; each holds the whole meta
 * model, so the last one read is the current one. Types and properties already known by their id
 * are updated in place, so that what was loaded for them before stays attached.
 */
public class MetaModelLoader implements IDataLoader {

	private final MetaModelManager mmm;

	public MetaModelLoader(MetaModelManager mmm) {
		this.mmm = mmm;
	}

	@Override
	public II18nMsg getDescription() {
		return MetaModelSaver.DESCRIPTION;
	}

	@Override
	public void readChangeItem(DataInputStream in) throws IOException {
		MetaModel mm = mmm.getMetaModel();
		List<TypeDefinition> types = new ArrayList<>();
		for (int i = in.readInt(); i > 0; i--) {
			int id = in.readInt();
			TypeDefinition td = mm.getUserType(id);
			if (td == null) {
				td = new TypeDefinition();
				td.id = id;
			}
			td.setName(in.readUTF());
			td.color = read(in);
			td.info = read(in);
			td.responsible = read(in);
			td.setStringRep(read(in));
			td.history = in.readInt();
			td.x = in.readDouble();
			td.y = in.readDouble();
			types.add(td);
		}
		mm.types.clear();
		mm.types.addAll(types);

		Map<PropertyDefinition, String> reverses = new HashMap<>();
		for (TypeDefinition td : types) {
			td.hostType = mm.getUserType(in.readInt());
			List<PropertyDefinition> props = new ArrayList<>();
			for (int i = in.readInt(); i > 0; i--) {
				int id = in.readInt();
				PropertyDefinition pd = td.propDefs.stream().filter(p -> p.id == id).findFirst().orElseGet(() -> new PropertyDefinition(td));
				pd.id = id;
				pd.setName(in.readUTF());
				pd.typeRef = in.readUTF();
				pd.setToMany(in.readBoolean());
				reverses.put(pd, read(in));
				// the copy mode must be known before the type is set
				pd.setCopy(in.readUTF());
				pd.history = in.readInt();
				pd.unique = in.readInt();
				pd.setValues(read(in));
				pd.defltFormat = read(in);
				pd.resetFormatter();
				pd.defltHeadline = read(in);
				pd.info = read(in);
				pd.responsible = read(in);
				pd.primary = in.readBoolean();
				pd.setDfltValue(read(in));
				pd.setType(ControlledPathTypeDefinition.NAME.equals(pd.typeRef) ? new ControlledPathTypeDefinition(pd) : mm.getType(pd.typeRef));
				props.add(pd);
			}
			td.propDefs.setAll(props);
		}
		reverses.forEach((pd, name) -> pd.reverse = name != null ? pd.getType().getPropDef(name) : null);

		mmm.assignIds();
		mmm.isNew = false;
	}

	private static String read(DataInputStream in) throws IOException {
		String text = in.readUTF();
		return text.isEmpty() ? null : text;
	}
}
