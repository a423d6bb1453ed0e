package de.evbenia.model.metamodel.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.ImageTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * To encapselate the selection of the default types.
 * They are implemented unique to reuse it in many places. 
 */
public class BaseTypeFactory {

	/**
	 * Types source.
	 */
	public static final II18nMsg[] baseTypeKeys = new II18nMsg[]{
		I18NKeys.stringType,
		I18NKeys.integerType,
		I18NKeys.decimalType,
		I18NKeys.booleanType,
		I18NKeys.dateType,
		I18NKeys.imageType
	};
	

	/**
	 * The list holds string, integer, decimal, boolean, date and image, the same order as
	 * baseTypeKeys. Reordering changes the indices getTypeIndex returns.
	 */
	private static ArrayList<TypeDefinition> baseTypes = new ArrayList<>();
		
	private static StringTypeDefinition strType;
	private static IntegerTypeDefinition intType;
	private static DecimalTypeDefinition decType;
	private static BooleanTypeDefinition boolType;
	private static DateTypeDefinition dateType;
	private static ImageTypeDefinition imageType;
	
	static {
		// Each base type exists once. The getters and the list hand out these same instances.
		baseTypes.add(strType = new StringTypeDefinition());
		baseTypes.add(intType = new IntegerTypeDefinition());
		baseTypes.add(decType = new DecimalTypeDefinition());		
		baseTypes.add(boolType = new BooleanTypeDefinition());
		baseTypes.add(dateType = new DateTypeDefinition());
		baseTypes.add(imageType = new ImageTypeDefinition());
	}

	/**
	 * @return A list of base type templates.
	 */
	public static List<TypeDefinition> getBaseTypes() {
		// This returns the static list itself, so any change to it affects every later lookup.
		return baseTypes;
	}

	/**
	 * @param name Base type name.
	 * @return Base type with specified name. null if not found. 
	 */
	public static TypeDefinition getBaseType(String name) {
		for (TypeDefinition td : baseTypes) {
			// Names match exactly and case-sensitively. A null name matches nothing and yields
			// null.
			if (td.getName().equals(name)) {
				return td;
			}
		}
		return null;
	}

	/**
	 * @return For default use.
	 */
	public static TypeDefinition getStringType() {
		return strType;
	}

	/**
	 * @return For default use.
	 */
	public static TypeDefinition getIntegerType() {
		return intType;
	}

	/**
	 * @return For default use.
	 */
	public static TypeDefinition getDecimalType() {
		return decType;
	}

	/**
	 * @return For default use.
	 */
	public static TypeDefinition getBooleanType() {
		return boolType;
	}

	/**
	 * @return For default use.
	 */
	public static TypeDefinition getDateType() {
		return dateType;
	}

	/**
	 * @return For default use.
	 */
	public static TypeDefinition getImageType() {
		return imageType;
	}

	/**
	 * @return For access of cached types.
	 */
	public static int getTypeIndex(TypeDefinition type) {
		// Returns -1 for a type that is not one of the listed base types.
		return baseTypes.indexOf(type);
	}
}
