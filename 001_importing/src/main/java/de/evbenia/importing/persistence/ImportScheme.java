/*
 * Holds the settings for a column-based import: the separator, heading and hierarchy options,
 * child rules, type mappings with their property mappings, merge criteria and the file they belong
 * to. load reads the file through ImportSchemeMemento into this same instance. save first gives
 * every property mapping an ID and then writes the instance through a new memento. initialize
 * keeps the notEmpty binding in step with the property mappings of every type mapping. A scheme
 * built without a file starts with joinUnique set and one empty type mapping.
 */
package de.evbenia.importing.persistence;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.importing.I18NKeys;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ListChangeListener;

public class ImportScheme extends ManagedElement {
	
	public final static String DEFAULT_COLUMN_SEPARATOR = "TAB";

	public int version = 3;

	public String hierarchyColumns = "";

	public boolean joinUnique;

	public boolean firstRowHasHeadings;

	public boolean reuseLineElement;

	public String colSeparator = DEFAULT_COLUMN_SEPARATOR;

	public List<String> cRules = new ArrayList<>();

	public final TransactionalList<TypeMapping> typeMappings = new TransactionalList<>();

	public List<MergeCriterion> mergeCriteria = new TransactionalList<>();

	public List<IOperand> childPaths = new ArrayList<>();

	public File file;

	/**
	 * With a non-null file, all fields keep their declared defaults until load is called.
	 */
	public ImportScheme(File file) {

		this.file = file;
		if (file == null) {
			joinUnique = true;
			typeMappings.add(new TypeMapping());
		}
	}

	/**
	 * Filled by pListener with one entry per property mapping, keyed by the mapping object itself.
	 */
	public MappingBooleanBinding notEmpty = new MappingBooleanBinding(this, "notEmpty", false);

	@Override
	public void initialize() {

		// Moves pListener off removed type mappings and onto added ones, so notEmpty follows the
		// property lists of the type mappings currently held.
		BindUtils.addAndRunListener(typeMappings, c -> {
			while (c.next()) {
				for (TypeMapping tm : c.getRemoved()) {
					tm.mappings.removeListener(pListener);
				}
				for (TypeMapping tm : c.getAddedSubList()) {
					BindUtils.addAndRunListener(tm.mappings, pListener);
				}
			}
		});
	}

	private ListChangeListener<PropertyMapping> pListener = c -> {
		while (c.next()) {
			for (PropertyMapping pm : c.getRemoved()) {
				notEmpty.remove(pm);
			}
			for (PropertyMapping pm : c.getAddedSubList()) {
				notEmpty.put(pm, pm.notEmpty());
			}
		}
	};

	/**
	 * Returns true when no property mapping in any type mapping has a path, and also when there
	 * are no mappings at all.
	 */
	public boolean isEmpty() {
		for (TypeMapping tm : typeMappings) {
			for (PropertyMapping pm : tm.mappings) {
				if (pm.getPath() != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Does nothing when no file is set. A missing file is shown as a message, and other read
	 * failures are shown as errors.
	 */
	public void load() {

		if (file != null) {
			try {
				new ImportSchemeMemento(this).loadAndInstantiate(new BufferedReader(new FileReader(file)));
			} catch (FileNotFoundException e) {
				Logger.showMessage(new I18NMessage(I18NKeys.schemeFileNotFound, file.toString()));
			} catch (IOException e) {
				Logger.showError(this, I18NKeys.schemeXMLProblem, e);
			}
		}
	}

	public String getFileName() {
		return (file != null) ? file.toString() : "";
	}

	public void save(File file) {

		this.file = file;
		// IDs are assigned before writing, so every mapping that is written carries a nonzero id.
		assignIds();
		try {
			Writer writer = new FileWriter(file);
			new ImportSchemeMemento(this).save(writer);
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.schemeSaveProblem, e);
		}
	}

	/**
	 * Property mappings are identified by an ID. Before saving, every mapping
	 * without an ID gets the lowest ID that is not used yet.
	 */
	private void assignIds() {

		List<PropertyMapping> mappings = new ArrayList<>();

		for (TypeMapping tMapping : typeMappings) {
			mappings.addAll(tMapping.mappings);
		}

		Set<Integer> ids = new HashSet<>();
		for (PropertyMapping desc : mappings) {
			if (desc.id != 0 ) {
				ids.add(desc.id);
			}
		}

		// The candidate id only grows, so each search resumes where the last one stopped. For
		// example, with used IDs {1, 3} and two mappings at 0, the first gets 2 and the second
		// skips 3 and gets 4. Duplicate nonzero IDs are left as they are.
		int id = 1;
		for (PropertyMapping pMapping : mappings) {
			while (pMapping.id == 0) {
				if (!ids.contains(id)) {
					ids.add(id);
					pMapping.id = id++;
					break;
				}
				else {
					id++;
				}
			}
		}
	}
}
