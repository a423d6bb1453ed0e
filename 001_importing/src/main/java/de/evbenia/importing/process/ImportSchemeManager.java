/*
 * Holds one ImportScheme and turns its type mappings, property mappings, merge criteria and child
 * rules into working structures, resolved against a ValidationContext whose parent is the global
 * variables context. initializeMappings drives the setup: it builds column mappings grouped by
 * spreadsheet index, links merge criteria to property mappings by id, decodes the hierarchy column
 * range, parses child rules and finally calls scheme.initialize. The flat columns list is rebuilt
 * from the per-index grouping whenever that grouping changes. A static list of recently used
 * scheme files is read from a text file in the instance area and written back by a listener
 * whenever the list changes.
 */
package de.evbenia.importing.process;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.importing.entities.ColumnMapping;
import de.evbenia.importing.entities.MergeCriterion;
import de.evbenia.importing.entities.PropertyMapping;
import de.evbenia.importing.entities.TypeMapping;
import de.evbenia.importing.persistence.ImportScheme;
import de.evbenia.importing.util.ImportUtil;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.persistence.policies.InstallDirStructurePolicy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;

/**
 * Serves as the operand container for the scheme's rules, exposing every parsed path and the join
 * flags taken from the scheme.
 */
public class ImportSchemeManager implements IOperandsContainer {
	public Environment env;
	public ValidationContext ctx;

	public final ImportScheme scheme;
	private MetaModelManager mmm;
	private VariablesManager varMgr;

	// ----- overall result data -----
	public int hierarchyStart = -1;
	/**
	 * Both stay -1 until initializeMappings decodes scheme.hierarchyColumns; when only one column
	 * is given, end equals start.
	 */
	public int hierarchyEnd = -1;

	// ----- internal structure -----
	private MapOfLists<Integer, ColumnMapping> columnMap = new MapOfLists<>();
	/**
	 * Flat view of every ColumnMapping held in columnMap, ordered by column index;
	 * updateColumnList rebuilds it.
	 */
	public TransactionalList<ColumnMapping> columns = new TransactionalList<>();

	public ImportSchemeManager(final Environment env, final ImportScheme scheme) {
		this.env = env;
		this.scheme = scheme;
		// parent ctx must be set otherwise global vars can't be resolved
		this.ctx = new ValidationContext(getVarMgr().globalContext.validationCtx);
		// locationsList is static and shared by all managers, so it is loaded only while it is
		// still empty.
		if (locationsList.isEmpty())
			loadRecentSchemeLocationsList();
	}

	public MetaModelManager getMmm() {
		// Looked up by component name on first use and cached; getKernelManager, by contrast,
		// looks the component up on every call.
		if (mmm == null)
			mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		return mmm;
	}

	public ModelKernelManager getKernelManager() {
		return (ModelKernelManager) env.getComponent("KernelManager");
	}

	public VariablesManager getVarMgr() {
		if (varMgr == null)
			varMgr = (VariablesManager) env.getComponent("VariablesManager");
		return varMgr;
	}

	public List<TypeMapping> initializeTypeMappings() {
		List<TypeMapping> newTypes = new LinkedList<>();
		for (final TypeMapping tm : scheme.typeMappings) {
			// initialize returns false on failure, so the returned list holds only the type
			// mappings that could not be resolved.
			if (!tm.initialize(ctx))
				newTypes.add(tm);
		}
		return newTypes; // list with type mappings that failed to initialize
	}

	public List<PropertyMapping> initializePropertyMappings() {
		List<PropertyMapping> newPropMappings = new LinkedList<>();
		for (final TypeMapping tm : scheme.typeMappings) {
			for (final PropertyMapping pm : tm.mappings) {

				if (!pm.initialize(tm, ctx)) // collect failed property mappings
					newPropMappings.add(pm);
			}
		}
		return newPropMappings;
	}

	public void initializeMergeCriteria() {
		// Uses the iterator so that criteria failing to initialize can be removed from the scheme
		// while it is being traversed.
		final Iterator<MergeCriterion> it = scheme.mergeCriteria.iterator();
		while (it.hasNext()) {
			final MergeCriterion mc = it.next();
			if (!mc.initialize(ctx))
				it.remove();
		}
	}

	public void initializeMappings() {
		// initialize columns and collect property mappings
		Map<Integer, PropertyMapping> allMappings = initializeColumnMappings();

		// setup all merge criteria
		for (final MergeCriterion mm : scheme.mergeCriteria) {
			mm.initialize(allMappings, ctx);
		}

		// hierarchy columns ("A" or "A - C") and child rules of the scheme
		final String[] colNums = scheme.hierarchyColumns.split("-");
		hierarchyStart = ImportUtil.decodeIndex(colNums[0]);
		// For "A - C" both ends are decoded; for "A" the range collapses to a single column.
		hierarchyEnd = colNums.length > 1 ? ImportUtil.decodeIndex(colNums[1]) : hierarchyStart;
		for (final String rule : scheme.cRules) {
			final IOperand path = new Parser(ctx).parseAndTest(rule).getCorrectPath();
			// Rules whose parsed result has no correct path are dropped without notice.
			if (path != null)
				scheme.childPaths.add(path);
		}

		scheme.initialize();
	}

	/**
	 * Each property mapping gets a candidate ColumnMapping built from its column path; if a column
	 * at the same index already has that path, the property mapping joins it and the candidate is
	 * discarded.
	 */
	private Map<Integer, PropertyMapping> initializeColumnMappings() {
		Map<Integer, PropertyMapping> allMappings = new HashMap<>();

		for (final TypeMapping tm : scheme.typeMappings) {
			tm.initialize(ctx);
			final TypeDefinition td = tm.getType();

			mappings: for (final PropertyMapping pm : tm.mappings) {
				pm.initialize(tm, ctx);
				// A later mapping with the same id replaces the earlier one in the returned map.
				allMappings.put(pm.id, pm);

				// create or load ColumnMapping
				final ColumnMapping cm = new ColumnMapping(this);
				cm.initialize(pm.columnPath, ctx);
				int index = cm.getIndex();

				// map property mapping to column by column path! info already given?
				List<ColumnMapping> list = columnMap.getList(index);
				for (final ColumnMapping cm2 : list) { // all assigned columns for a position
					if (cm2.isSamePath(pm.columnPath)) {
						cm2.addPropertyMapping(td, pm);
						continue mappings;
					}
				}
				cm.addPropertyMapping(td, pm); // add, create on demand

				// add assigned column -- makes sure pure columns come first in list
				if (cm.isPureColumn())
					list.add(0, cm);
				else
					list.add(cm);
			}
		}

		// update internal column data and fill possible gaps
		updateColumnList();

		return allMappings;
	}

	/** this method rebuilds the column list ordered by index and fills each column
	 * with possibly missing type mappings
	 */
	private void updateColumnList() {
		// The clear and all adds happen between startTransaction and commitTransaction, so the
		// rebuild is grouped into one change.
		columns.startTransaction();
		columns.clear();

		Object[] keys = columnMap.keyList();
		if (keys.length != 0) {
			// Sorting the Integer keys gives ascending column order, so columns mirrors
			// spreadsheet order.
			Arrays.sort(keys);

			for (final Object key : keys) {
				for (final ColumnMapping cm : columnMap.get(key)) {

					for (final TypeMapping tm : scheme.typeMappings) {
						final TypeDefinition td = tm.getType();
						// Type mappings whose type did not resolve get no placeholder.
						if (td == null)
							continue;

						PropertyMapping pm = cm.getPropertyMapping(td);
						// Fills gaps: after this, every column holds a property mapping for each
						// resolved type, adding empty ones where none was mapped.
						if (pm == null) {
							pm = new PropertyMapping();
							pm.initialize(tm, ctx);
							cm.addPropertyMapping(td, pm);
						}

					}

					columns.add(cm);
				}
			}
		}
		columns.commitTransaction();
	}

	public List<ColumnMapping> getColumns(int excelIndex) {
		return columnMap.get(excelIndex);
	}

	public void createNewColumn(int excelIndex, final ValidationContext ctx) {
		final ColumnMapping cm = new ColumnMapping(this);
		// The column path is the encoded form of the index; the full rebuild that follows also
		// gives the new column its placeholder property mappings.
		cm.initialize(ImportUtil.encodeIndex(excelIndex), ctx);
		this.columnMap.addElement(excelIndex, cm);
		updateColumnList();
	}

	public MergeCriterion getOrCreateMergeCriterion(PropertyMapping pm) {
		MergeCriterion mc = null;
		// The criterion is keyed by the name of the last non-base type in the mapping's path; when
		// no such type exists, nothing is created and null is returned.
		final TypeDefinition td = pm.getRuleManager().getLastNonBaseTDProperty().get();
		if (td != null) {
			final String typeName = td.getName();
			for (final MergeCriterion cand : scheme.mergeCriteria) {
				if (typeName.equals(cand.getPathRule())) {
					mc = cand;
					// A matching criterion is reused and revived if it had been marked deleted.
					mc.setDeleted(false);
					break;
				}
			}
			if (mc == null) {
				mc = new MergeCriterion(ctx);
				scheme.mergeCriteria.add(mc);
				mc.setText(typeName);
			}

			mc.addPropertyMapping(pm);
		}
		return mc;
	}

	@Override
	public List<IOperand> getPaths() {
		List<IOperand> paths = new ArrayList<>();
		for (final TypeMapping tMapping : scheme.typeMappings) {
			// condition
			final ParsedRule rule = tMapping.condition;
			final IOperand path = rule != null ? rule.getCorrectPath() : null;
			if (path != null)
				paths.add(path);

			// property paths
			for (final PropertyMapping pm : tMapping.mappings) {
				if (pm.getPath() != null)
					paths.add(pm.getPath());
			}
		}
		for (final MergeCriterion mMapping : scheme.mergeCriteria) {
			if (mMapping.getPath() != null)
				paths.add(mMapping.getPath());
		}
		return paths;
	}

	public PropertyMapping getNextPropertyMapping(PropertyMapping pm) {
		// If pm.column is not in the list, indexOf yields -1 and the first column's mapping is
		// returned; if it is the last column, null is returned.
		int pos = columns.indexOf(pm.column);
		if (pos + 1 < columns.size()) {
			final ColumnMapping cm = columns.get(pos + 1);
			return cm.getPropertyMapping(pm.tMapping.getType());
		}
		return null;
	}

	public boolean isHierarchyInRange(int cbWidth) {
		// True only when the width reaches both ends, e.g. start 2, end 4: width 3 gives false,
		// width 4 true; before initialization both are -1, so any non-negative width passes.
		if ((cbWidth >= hierarchyStart) && (cbWidth >= hierarchyEnd))
			return true;
		return false;
	}

	public List<ColumnMapping> getNonEmptyMappings() {
		List<ColumnMapping> result = new ArrayList<>();
		for (final ColumnMapping mapping : columns) {
			if (!mapping.isEmpty())
				result.add(mapping);
		}
		return result;
	}

	@Override
	public boolean isJoinUnique() {
		return scheme.joinUnique;
	}

	@Override
	public boolean isReuseLineElement() {
		return scheme.reuseLineElement;
	}

	@Override
	public boolean isKeepMissing() {
		// Always true, independent of the scheme's settings.
		return true;
	}

	public boolean isEmpty() {
		return scheme.isEmpty();
	}

	public List<TypeMapping> getTypeMappings() {
		return scheme.typeMappings;
	}

	public boolean hasCascadingChildRule() {
		for (final IOperand path : scheme.childPaths) {
			// A child path is cascading when its segment type equals its resulting type, so a type
			// can nest inside itself.
			if (path.getSegmentType() == path.getResultingType())
				return true;
		}
		return false;
	}

	public Set<TypeDefinition> getChildBaseTypes(TypeDefinition td) {
		Set<TypeDefinition> list = new HashSet<>();
		for (final IOperand path : scheme.childPaths) {
			// Inverse of getChildPaths: finds the segment types whose child paths end in td.
			if (path.getResultingType() == td)
				list.add(path.getSegmentType());
		}
		return list;
	}

	public List<IOperand> getChildPaths(TypeDefinition td) {
		List<IOperand> result = new ArrayList<>();
		for (final IOperand path : scheme.childPaths) {
			if (path.getSegmentType() == td)
				result.add(path);
		}
		return result;
	}

	public Set<MergeCriterion> getMergeMappings(TypeDefinition baseTd) {
		// A Set is used because a criterion with several property mappings of baseTd would
		// otherwise be added repeatedly.
		Set<MergeCriterion> result = new HashSet<>();
		for (final MergeCriterion mapping : scheme.mergeCriteria) {
			for (final PropertyMapping pm : mapping.propertyMappings) {
				if ((pm.tMapping != null) && (pm.tMapping.getType() == baseTd))
					result.add(mapping);
			}
		}
		return result;
	}

	// ----------------------------------------------------
	// ---------- STATIC ACCESS TO IMPORT SCHEMES ---------
	// ----------------------------------------------------

	public static TransactionalList<ImportScheme> locationsList = new TransactionalList<>();

	/**
	 * Guards against attaching a second save listener when the list is reloaded after it has been
	 * emptied.
	 */
	private static boolean saveListenerAttached = false;

	public static void addToLocationsList(ImportScheme scheme) {
		final String fileName = scheme.getFileName();
		// Schemes with an empty file name are not recorded, and a file name already in the list is
		// not added again.
		if (!fileName.isEmpty()) {
			final List<ImportScheme> list = locationsList;
			boolean found = false;
			for (final ImportScheme candidate : list) {
				if (candidate.getFileName().equals(fileName)) {
					found = true;
					break;
				}
			}
			if (!found)
				list.add(scheme);
		}
	}

	private static void loadRecentSchemeLocationsList() {
		try {
			String input = FileUtil.read(getSchemeLocationFile().getInputStream());
			// Each CRLF-separated line becomes one scheme; if the file cannot be read, the list is
			// left as it was.
			final String[] files = input.split(StringUtil.CRLF);
			for (final String name : files) {
				locationsList.add(new ImportScheme(new File(name)));
			}
		} catch (IOException e) {} // no stored locations available
		if (saveListenerAttached)
			return;
		// The listener is attached after the first load, so the initial adds do not trigger saves;
		// on later reloads it is already attached, and each add saves again.
		saveListenerAttached = true;
		locationsList.addListener((InvalidationListener) o -> {
			saveRecentSchemeLocationsList();
		});
	}

	private static void saveRecentSchemeLocationsList() {
		try {
			final Resource file = getSchemeLocationFile();
			// An empty list deletes the file instead of writing an empty one; otherwise the file
			// names are written one per CRLF line, null entries skipped.
			if (locationsList.isEmpty())
				file.delete();
			else
				FileUtil.write(new OutputStreamWriter(file.getOutputStream()),
						StringUtil.join(locationsList.stream()
								.filter(s -> s != null)
								.map(s -> s.getFileName())
								.collect(Collectors.toList()),
								StringUtil.CRLF));
		} catch (IOException e) { e.printStackTrace(); }
	}

	private static Resource getSchemeLocationFile() {
		// The same resource name in the instance area is used for both reading and writing the
		// list.
		return InstallDirStructurePolicy.getDefault().getInstanceArea().createResource("importScheme_locations.txt");
	}

}
