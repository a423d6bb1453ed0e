package de.evbenia.model.metamodel.process;

import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ColorUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.history.MMHistoryDataRecord;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.metamodel.persistence.MetaModelSaver;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Lexer;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The meta model manager for Evbenia.
 * Handles most of the functionality as save, update, rename, and so on.
 * As well as recommends names.
 * Unless it's another manager it is this one itself who works on the data (no extra operator here). 
 */
public class MetaModelManager implements IApplicationComponent {

	//////////// constants in manager /////////

	/**
	 * Mark to add an index for element names.
	 */
	public static final String APPENDIX_MARKER = "_#";

	////////// managed events //////////////
	
	/**
	 * Signalise that the model has changes.
	 * Means: save must be performed.
	 */
	public static final EventType MM_CHANGED = new EventType();
	
	/**
	 * An edit session starts. This means the user has clicked on the data control and wants to perform changes.
	 */
	public static final EventType ABOUT_TO_EDIT = new EventType();
	
	// //////// others //////////////
	
	/**
	 * A trigger for changes in type names and so on. 
	 * Register your listener on it if you want to watchout for base type changes.
	 * This is a more robust way of informing about base type changes compared with
	 * notifications. Use this best with wrapped lambdas and ExpressionProvider (only once).
	 */
	public final ChangeTrigger<Void> updateTrigger = new ChangeTrigger<Void>();
	
	////////// the current meta model //////////////

	private MetaModel mm;

	////////////// environment //////////////
	
	private Environment env;

	////////////// the loader ///////////////////
	
	/**
	 * Used to load meta model data from the repository.
	 */
	public MetaModelLoader loader;
	
	////////////// management stati ///////////

	/**
	 * Whether the meta model is new.
	 */
	public boolean isNew = true;

	/**
	 * Whether something is changed that needs to be saved somehow.
	 */
	public BooleanProperty dirty = new SimpleBooleanProperty();

	/**
	 * Said dirty completely of it goes over to the model, so that it can commit.
	 */
	public boolean finalDirty;

	/**
	 * Map type ids.
	 * Need this to get new type-ids.
	 */
	public Set<Integer> tdIds = new HashSet<Integer>();

	/**
	 * Map property ids.
	 * Manages the ids of properties per type.
	 */
	public MapOfSets<Integer, Integer> pdIds = new MapOfSets<Integer, Integer>();
	
	/**
	 * Some data for change history.
	 */
	public List<MMHistoryDataRecord> records;

	/**
	 * Whether changes are registered that need to be saved.
	 */
	public boolean dirtyRegistered;
	
	///////////////////// startup implementations ////////////////

	@Override
	public String getId() {
		return "MetaModelManager";
	}

	@Override
	public double getPriorityLevel() {
		return 3.0;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;

		RepositoryPersistor pers = getPers();

		// Without a persistor, loader stays null and no saver is registered.
		if (pers != null) {
			pers.registerDataLoader(loader = new MetaModelLoader(this));
			pers.registerDataSaver(new MetaModelSaver(this));
		}
	}
	
	@Override
	public void start() {
		// nothing needed here
	}

	@Override
	public void dispose() {
		Notifier.removeListener(this);
	}
	
	
	//////////////// service ////////////////

	/**
	 * This is his holy efficiency, the factory method.
	 * @return The current meta-model (only one of it here).
	 */
	public synchronized MetaModel getMetaModel() {
		// Synchronized so that callers racing on first access share one MetaModel.
		if (mm == null) {
			mm = new MetaModel();
		}
		return mm;
	}

	
	/**
	 * @return keeper's procedure.
	 * Need access to write the whole thing and so on.
	 */
	private RepositoryPersistor getPers() {
		// This needs env, so it throws NullPointerException if called before initialize.
		return (RepositoryPersistor) env.getComponent("RepositoryPersistor");
	}
	
	public void exportMetamodel(String fileName) {
		 // TODO not yet implemented.
	}

	/**
	 * Assign the given context to all default value managers.
	 * @param ctx The context for all default value managers.
	 */
	public void initializeRuleManagers(ValidationContext ctx) {
		// create as many managers as there are default values
		for (TypeDefinition td : getMetaModel().types) {
			for (PropertyDefinition pd : td.propDefs) {
				// Only properties that have a default value get a rule manager.
				if (pd.getDfltValue() != null) {
					pd.initDfltValueMgr(ctx);  
				}
			}
		}
	}

	/**
	 * @return Whether there were changes in the applications.
	 */
	public boolean commitDirtyElements() {
		// Listeners fire on every call, even when nothing is dirty. dirtyRegistered is only read
		// here, never reset.
		updateTrigger.changed();
		return dirtyRegistered;
	}
	
	/**
	 * Save things to the delegated persistor.
	 * Creates ids whenever appropriate.
	 * @param records Records to log.
	 */
	public void saveChanges(List<MMHistoryDataRecord> records) {
		
		// Ids are completed before the history records go to the persistor. Nothing is sent unless
		// dirtyRegistered is set.
		if (dirtyRegistered) {
			assignIds();
			getPers().registerChangesForHistory(records);
		}
	}

	/**
	 * Manage ids of type and properties.
	 * Fills in the id sets.
	 */
	public void assignIds() {

		List<TypeDefinition> list = getMetaModel().types;

		// The type id set is rebuilt from the current types on each call, so ids of removed types
		// become free again.
		tdIds = new HashSet<Integer>();
		
		for (TypeDefinition td : list) {
			// Id 0 means "not assigned yet"; it is never handed out.
			if (td.id != 0) {
				tdIds.add(td.id);
			}
		}
		// create/ reassign new:
		for (TypeDefinition td : list) {
			if (td.id == 0 && !hasFreeId(tdIds)) {
				throw new IllegalStateException("No free type id left");
			}
			while (td.id == 0) {
				// Math.random() * 255 cast to int gives 0..254, and 0 is rejected, so only 254
				// type ids exist. The loop retries until it finds a free one; when all 254 are
				// taken, an exception is thrown before it starts.
				int id = (int) (Math.random() * 255);
				if (!tdIds.contains(id)) {
					if (id != 0) {
						tdIds.add(id);
						td.id = id;
					}
				}
			}

			// Property ids only have to be unique within one type. Unlike tdIds, pdIds is not
			// rebuilt here, so ids stay reserved for the type id.
			Set<Integer> pids = pdIds.getList(td.id);
			// same for the properties of the type:
			for (PropertyDefinition pd : td.propDefs) {
				if (pd.id != 0) {
					pids.add(pd.id);
				}
			}
			for (PropertyDefinition pd : td.propDefs) {
				if (pd.id == 0 && !hasFreeId(pids)) {
					throw new IllegalStateException("No free property id left");
				}
				while (pd.id == 0) {
					// Property ids use the same 1..254 range per type as type ids.
					int id = (int) (Math.random() * 255);
					if (!pids.contains(id)) {
						if (id != 0) {
							pids.add(id);
							pd.id = id;
						}
					}
				}
			}
		}
	}

	/**
	 * @param ids Ids already in use.
	 * @return Whether some id in the range 1..254 is not yet in use.
	 */
	private static boolean hasFreeId(Set<Integer> ids) {
		for (int id = 1; id < 255; id++) {
			if (!ids.contains(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param name Name of the system type.
	 * @return As in MetaModel.getType - shortcut.  
	 */
	public TypeDefinition getType(String name) {
		return getMetaModel().getType(name);
	}

	/**
	 * @param name Name of the user type.
	 * @return As in MetaModel.getUserType - shortcut.  
	 */
	public TypeDefinition getUserType(String name) {
		return getMetaModel().getUserType(name);
	}

	/**
	 * @param id Id of the user type.
	 * @return As in MetaModel.getUserType - shortcut.  
	 */
	public final TypeDefinition getUserType(int id) {
		return getMetaModel().getUserType(id);
	}

	/**
	 * @return All user types.
	 */
	public final <E> Function<E, List<TypeDefinition>> getUserTypes() {
		return e -> {
			List<TypeDefinition> types = new ArrayList<>();
			// The first entry is always null, so positions are shifted by one against
			// getMetaModel().types. The list is built fresh on each call.
			types.add(null);
			types.addAll(getMetaModel().types);
			return types;
		};
	}

	/**
	 * @return Returns the type in case there is exactly only one type.
	 */
	public TypeDefinition getSingleType() {
		// Yields null when there are zero types or more than one.
		return getMetaModel().types.size() == 1 ? getMetaModel().types.get(0) : null;
	}
	
	/**
	 * Reorder types.
	 * @param td Type to move.
	 * @param target Target item.
	 */
	public void moveType(TypeDefinition td, TypeDefinition target) {
		getMetaModel().moveType(td, target);
	}
	
	//////////////// initialization /////////////////
	
	/**
	 * To create the first type when a base meta model is loaded.
	 * Helps the user  to get started quickly.
	 * Marks the type manager of the new type as dirty.
	 */
	public void createInitialType() {
		// This does nothing once any user type exists, so repeated calls add at most one type.
		if (!getMetaModel().hasUserTypes()) {
			TypeDefinition td = new TypeDefinition();
			td.setName(getInitialTypeName());
			td.color = ColorUtil.getColorString(ColorUtil.nextColor());
			
			getMetaModel().addType(td);

			// The new type gets its id right away, before its type manager is fetched.
			assignIds();

			dirtyRegistered = true; // trigger new save in mm changed listener
			
			// Requires a "KernelManager" component that is a ModelKernelManager.
			TypeManager tm = ((ModelKernelManager)env.getComponent("KernelManager")).getTypeManager(td);
			
			tm.markDirty();
		}
	}
	
	/**
	 * @return A localized initial type name.
	 */
	public static String getInitialTypeName() {
		return I18NMessages.getMessage(I18NKeys.firstType);
	}

	/**
	 * To create the first three properties when a base meta model is loaded.
	 * Helps the user  to get started quickly.
	 */
	public void createInitialProps() {
		// Runs only for exactly one type that has no properties yet. The names use the
		// firstProperty message with i = 1, 2, 3.
		if (getMetaModel().types.size() == 1) {
			TypeDefinition td = getMetaModel().types.get(0);
			if (td.propDefs.isEmpty()) {
				for (int i=1; i<=3; i++) {
					@SuppressWarnings("unused")
					PropertyDefinition p = new PropertyDefinition(
							td, 
							I18NMessages.getMessage(I18NKeys.firstProperty, i),
							BaseTypeFactory.getStringType());
				}
				assignIds();
				// trigger save in mm changed listener
				dirtyRegistered = true; 
			}
		}
	}
	


	
	// //////// constructor hints //////////

	/**
	 * Add number to end of the name, if some type of that name already exists.
	 * Removes some special chars, special word chars as well as separates numbers from words with spaces.
	 * In the end, the name looks much nicer.
	 * @param name Name to convert.
	 * @param target Target type to edit. 
	 * @return Valid and non-conflicting name for type.
	 */
	public String adaptTypeName(String name, TypeDefinition target) {

		// remove invalid chars:
		name = adaptName(name);

		// Capitalize first letter:
		name = StringUtil.firstUpperCase(name);
		// insert underscore after space, if number follows:
		Pattern p = Pattern.compile(" +(?=\\d+)");
		// Spaces before digits become one underscore: "Car 2" turns into "Car_2".
		name = p.matcher(name).replaceAll("_");

		// Taken together, the following steps drop everything from the first marker on and delete
		// the marker text: "Car_#3" ends as "Car" and "Car_#x" as "Carx" before numbering.
		int pos = name.lastIndexOf(APPENDIX_MARKER);
		
		int appendix = -1;
		if (pos >= 0) try {
			appendix = Integer.parseInt(name.substring(pos+APPENDIX_MARKER.length()));
			name = name.substring(0, pos).trim();
		} catch (NumberFormatException ignore) { /* -> not a parsable appendix */ }

		// remove other appendix markers:
		name = name.replaceAll(APPENDIX_MARKER, "");

		// reuse appendix in case:
		if (appendix >= 0) {
			name += APPENDIX_MARKER + appendix;
		}
		// cut when marker occurs first:
		pos = name.indexOf(APPENDIX_MARKER);
		if (pos >= 0) {
			name = name.substring(0, pos); 
		}
		name = name.trim(); // just to be sure
		
		// append appendix and increase every time it exists:
		int count =1;
		List<String> names = new ArrayList<>();
		for (TypeDefinition type: getMetaModel().types) {
			// The edited type is left out, so keeping its own name does not add a number.
			if (type != target) {
				names.add(type.getName());
			}
		}

		String sName = name;
		// The first try has no appendix, then _#2, _#3 and so on. With "Car" and "Car_#2" taken,
		// the result is "Car_#3". The comparison is case-sensitive.
		do {
			name = sName + (count > 1 ? APPENDIX_MARKER + count : "");
			count++;
		} while (names.contains(name));
		
		return name;
	}

	/**
	 * Add number to end of the name, if some property of that name already exists.
	 * Removes some special chars, special word chars as well as separates numbers from words with spaces.
	 * In the end, the name looks much nicer.
	 * @param name Name to convert.
	 * @param baseType The type to host the property.
	 * @param target The property to be edited here.
	 * @return Valid and non-conflicting name for baseType and base type.
	 */
	public String adaptPropertyName(String name, TypeDefinition baseType, PropertyDefinition target) {

		// remove invalid chars:
		name = adaptName(name);

		// insert underscore after space, if number follows:
		Pattern p = Pattern.compile(" +(?=\\d+)");
		name = p.matcher(name).replaceAll("_");
		
		int pos = name.lastIndexOf(APPENDIX_MARKER);
		
		int appendix = -1;
		if (pos >= 0) try {
			appendix = Integer.parseInt(name.substring(pos+APPENDIX_MARKER.length()));
			name = name.substring(0, pos).trim();
		} catch (NumberFormatException ignore) { /* -> not a appendix */ }
		
		// remove other appendix markers:
		name = name.replaceAll(APPENDIX_MARKER, "");
		
		// reuse appendix in case:
		if (appendix >= 0) {
			name += APPENDIX_MARKER + appendix;
		}
		// cut when marker occurs first:
		pos = name.indexOf(APPENDIX_MARKER);
		if (pos >= 0) {
			name = name.substring(0, pos); 
		}
		name = name.trim(); // just to be sure
		
		// append appendix and increase every time it exists:
		int count = 1;
		var names = new ArrayList<String>();
		for (TypeDefinition td : getMetaModel().types) {
			// Names of all non-deleted types are included, so a property never gets a name equal
			// to one of them.
			if (td.isDeleted()) continue;
			names.add(td.getName());
		}
		for (PropertyDefinition prop : baseType.propDefs.getElementsWithoutNew()) {
			// The edited property and deleted properties do not block a name.
			if (prop != target && !prop.isDeleted()) {
				names.add(prop.getName());
			}
		}
		var sName = name;
		do {
			name = sName + (count > 1 ? APPENDIX_MARKER + count : "");
			count++;
		} while (names.contains(name));
		
		return name;
	}

	/**
	 * Create a valid name that could be simply used as java identifier.
	 * Removes invalid characters from code entries.
	 * @param name Name to check.
	 */
	public static String adaptName(String name) {

		// remove invalid chars:
		name = Tokens.removeSpecialChars(name);
		// whitespace becomes '_', a leading non-name token gets a '#' prefix
		List<RulePartition> list = new Lexer().scan(name);
		// "first" stays true across whitespace, so after leading spaces the next non-space token
		// still gets the '#' check. Empty input yields an empty string.
		boolean first = true;
		var sb = new StringBuilder();
		for (RulePartition part : list) {
			if (part.token == Tokens.WS) {
				sb.append('_');
				continue;
			}
			if (first && part.token != Tokens.NAME) {
				sb.append('#');
			}
			sb.append(part.getText());
			first = false;
		}
		return sb.toString();
	}
}
