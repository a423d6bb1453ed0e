/**
 * Declares the import module: it passes its admin and POI dependencies on to its readers, exports
 * six packages, and opens persistence and entities to de.evbenia.core for reflective access.
 */
module de.evbenia.datamerger {
	requires transitive de.evbenia.admin;
	requires transitive org.apache.poi.poi;
    exports de.evbenia.importing;
    exports de.evbenia.importing.entities;
    exports de.evbenia.importing.persistence;
    exports de.evbenia.importing.process;
    exports de.evbenia.importing.ruleparsing.process;
    exports de.evbenia.importing.util;
    opens de.evbenia.importing.persistence to de.evbenia.core;
    opens de.evbenia.importing.entities to de.evbenia.core;
}
