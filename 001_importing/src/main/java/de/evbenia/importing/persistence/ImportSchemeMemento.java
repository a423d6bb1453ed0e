/*
 * Describes the XML layout of an ImportScheme for XMLMemento. init declares the root element
 * importScheme with its scalar attributes and the nested childRule, type/mapping and
 * mergeCriterion elements. initLoad also accepts mergeMapping elements, so files that use either
 * name fill mergeCriteria. The root instance is the scheme given to the constructor, so loading
 * fills that object rather than creating a new one. save writes the same scheme.
 */
package de.evbenia.importing.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Connects the {@link ImportScheme} entity with the XMLMemento.
 *
 */
public class ImportSchemeMemento extends XMLMemento {

	private ImportScheme scheme;

	/**
	 * @param scheme instance to be read or saved.
	 */
	public ImportSchemeMemento(ImportScheme scheme) {
		this.scheme = scheme;
	}

	@Override
	protected NodeDefinition init() {

		// Overriding createRootInstance makes loadAndInstantiate populate and return the wrapped
		// scheme.
		NodeDefinition rootNode = new NodeDefinition("importScheme", ImportScheme.class) {

			@Override
			protected Object createRootInstance(Class<?> clazz) {
				return ImportSchemeMemento.this.scheme;
			}
		};
		rootNode.addAttribute("version");
		rootNode.addAttribute("hierarchyColumns");
		rootNode.addAttribute("joinUnique");
		rootNode.addAttribute("firstRowHasHeadings");
		rootNode.addAttribute("reuseLineElement");
		rootNode.addAttribute("colSeparator");
		rootNode.addNode("childRule", "rule", "cRules");
		NodeDefinition typeNode = rootNode.addNode("type", "typeMappings");
		// Where two names are given, the XML attribute name differs from the scheme property it is
		// bound to. For example, "name" fills tdName.
		typeNode.addAttribute("name", "tdName");
		typeNode.addAttribute("condition", "conditionPath");
		NodeDefinition mappingNode = typeNode.addNode("mapping", "mappings");
		mappingNode.addAttribute("id");
		mappingNode.addAttribute("column", "columnPath");
		mappingNode.addAttribute("path", "propertyPath");
		mappingNode.addAttribute("format");
		mappingNode.addAttribute("checkOnly");

		NodeDefinition mergeNode = rootNode.addNode("mergeCriterion", "mergeCriteria");
		mergeNode.addAttribute("type", "pathRule");
		mergeNode.addAttribute("mappings", "mappingString");

		return rootNode;
	}

	@Override
	protected NodeDefinition initLoad() {

		NodeDefinition rootNode = init();
		
		// Only the load definition has this second element name. Saving always writes
		// mergeCriterion.
		NodeDefinition mergeNode = rootNode.addNode("mergeMapping", "mergeCriteria");
		mergeNode.addAttribute("type", "pathRule");
		mergeNode.addAttribute("mappings", "mappingString");

		return rootNode;
	}

	@Override
	public synchronized ImportScheme loadAndInstantiate(Reader reader) throws IOException {
		// Narrows the result to ImportScheme. Because the root is the wrapped scheme, the returned
		// object is that same instance.
		return (ImportScheme) super.loadAndInstantiate(reader);
	}

	@Override
	protected void afterLoad(Tag rootTag, Object root) {
		//Not needed here.
	}

	/**
	 * @param writer the writer to store to
	 * @throws IOException if writing fails.
	 */
	public void save(Writer writer) throws IOException {
		save(scheme, writer);
	}
}
